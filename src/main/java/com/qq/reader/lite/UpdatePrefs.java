/*
 * Keeps three timestamps in one private preferences file: the last install-dialog and jump-dialog
 * times and the last daily start report. Getters take a default for when nothing is stored.
 * Setters write asynchronously with apply().
 */
package com.qq.reader.lite;

import android.content.Context;
import android.content.SharedPreferences;

import com.qq.reader.ReaderApplication;

import java.util.Calendar;

/**
 * Times of the update dialogs and of the daily start report, kept in the "lite_update" preferences.
 */
public class UpdatePrefs {
    private static final String KEY_INSTALL = "install_dialog_time";
    private static final String KEY_JUMP = "jump_dialog_time";
    private static final String KEY_START = "start_report_time";

    /**
     * Looked up on each call from the application object, so these static methods need the
     * application set up but no instance.
     */
    private static SharedPreferences prefs() {
        return ReaderApplication.getApplicationImp().getSharedPreferences("lite_update", Context.MODE_PRIVATE);
    }

    public static long getInstallDialogTime(long def) {
        return prefs().getLong(KEY_INSTALL, def);
    }

    public static void setInstallDialogTime(long time) {
        prefs().edit().putLong(KEY_INSTALL, time).apply();
    }

    public static long getJumpDialogTime(long def) {
        return prefs().getLong(KEY_JUMP, def);
    }

    public static void setJumpDialogTime(long time) {
        prefs().edit().putLong(KEY_JUMP, time).apply();
    }

    /** True when the start was not reported yet today (def = the time assumed when never reported). */
    public static boolean shouldReportStart(long def) {
        long last = prefs().getLong(KEY_START, def);
        // A stored or default time of 0 or less counts as never reported.
        if (last <= 0) {
            return true;
        }
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(last);
        Calendar now = Calendar.getInstance();
        // This compares calendar days in the device time zone, not a 24-hour span. A report at
        // 23:59 checked at 00:01 the next day gives true; a report at 00:01 checked at 23:59 the
        // same day gives false.
        return then.get(Calendar.YEAR) != now.get(Calendar.YEAR)
                || then.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR);
    }

    public static void markStartReported() {
        prefs().edit().putLong(KEY_START, System.currentTimeMillis()).apply();
    }
}
