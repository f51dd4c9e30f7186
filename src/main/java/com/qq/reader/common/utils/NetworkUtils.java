/*
 * Reports whether the device has a connected active network, for a given context or for the
 * application context.
 */
package com.qq.reader.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qq.reader.ReaderApplication;

public class NetworkUtils {

    public static boolean isNetworkAvailable(Context ctx) {
        if (ctx == null) {
            return false;
        }
        // A missing connectivity service, no active network or any exception all read as offline,
        // so callers get false rather than an error.
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isNetworkAvailable() {
        return isNetworkAvailable(ReaderApplication.getApplicationImp());
    }
}
