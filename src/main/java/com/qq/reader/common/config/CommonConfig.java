/*
 * Static flags and settings that the reader screens read and write without locking; deviceModel
 * and screenWidth are fixed once, at class initialization.
 */
package com.qq.reader.common.config;

import android.content.res.Resources;
import android.os.Build;

/** Process-wide flags shared by the reader screens. */
public class CommonConfig {
    /** Local broadcast for books that failed to open; extra "errorbookmap" HashMap<String,Integer>. */
    public static final String ERROR_BOOK_ACTION = "com.qq.reader.action.ERROR_BOOK";

    public static boolean showReadHelp = true;
    public static boolean showFingerGuide = true;
    public static boolean delayPanelDismiss = false;
    public static boolean guideDisabled = false;
    public static long readingTimeTotal;
    public static String pendingBookId = "";
    public static String deviceModel = Build.MODEL;
    /**
     * Width in pixels from the system display metrics at the time the class loads; it is not
     * refreshed afterwards, for example after rotation.
     */
    public static int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

    private static boolean enabled = true;

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
