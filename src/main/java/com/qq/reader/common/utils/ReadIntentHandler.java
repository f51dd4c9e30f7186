/*
 * Records the book an intent opens in the private read_intent preferences and reads it back.
 * handle stores the file path and the numeric book id, handlePending wipes both, and the getters
 * report them. getCurrentBookId tells "nothing recorded" apart from a stored id by whether the
 * book_id key exists.
 */
package com.qq.reader.common.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.qq.reader.cservice.onlineread.OnlineTag;

/**
 * Keeps which book the reader holds open: a paused reader hands its intent here (the book stays current),
 * a finishing one clears it. Stored in the "read_intent" preferences.
 */
public class ReadIntentHandler {

    private static final String PREFS = "read_intent";

    public static void handle(Intent intent, Context context) {
        // With a null intent or no extras nothing is written, so the previous record stays.
        Bundle b = intent == null ? null : intent.getExtras();
        if (b == null) {
            return;
        }
        // The id stays 0 when the extras carry no OnlineTag or its id is not a number, so such a
        // book is stored as 0.
        long bookId = 0;
        Parcelable p = b.getParcelable("com.qq.reader.OnlineTag");
        if (p instanceof OnlineTag) {
            try {
                bookId = Long.parseLong(((OnlineTag) p).getBookId());
            } catch (NumberFormatException e) {
                bookId = 0;
            }
        }
        // Both keys are written in one edit, so path and id describe the same book; apply saves
        // asynchronously.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("path", b.getString("filepath")).putLong("book_id", bookId).apply();
    }

    public static void handlePending(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /** The net id of the book the reader holds open, -1 = none (0 = a local book). */
    public static long getCurrentBookId(Context context) {
        android.content.SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Example: after handle on an intent without an OnlineTag the key holds 0 and this returns
        // 0; after handlePending the key is absent and this returns -1.
        return sp.contains("book_id") ? sp.getLong("book_id", 0) : -1;
    }

    public static String getCurrentPath(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("path", null);
    }
}
