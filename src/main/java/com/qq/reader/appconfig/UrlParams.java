/*
 * Builds the shared query string, e.g. "os=android&sdk=28&ver=2.1&pkg=...", from the platform API
 * level and this app's package info. The version and package name are URL-encoded, and a missing
 * versionName or any lookup failure leaves ver empty.
 */
package com.qq.reader.appconfig;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

/**
 * The common query parameters every request to the book server may carry (platform, app version, package).
 */
public class UrlParams {

    public static String getCommonParams(Context ctx) {
        String version = "";
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            version = info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            // unknown version stays empty
        }
        return "os=android&sdk=" + Build.VERSION.SDK_INT + "&ver=" + Uri.encode(version)
                + "&pkg=" + Uri.encode(ctx.getPackageName());
    }
}
