/*
 * Only reads the flag; nothing in this class writes it, and an absent key yields false.
 */
package com.qq.reader.common.utils;

import android.content.Context;

/**
 * The cloud sync setting ("sync" preferences, key "disabled"; sync is on by default).
 */
public class SyncUtils {

    private static final String PREFS = "sync";

    public static boolean isSyncDisabled(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("disabled", false);
    }
}
