/*
 * Launches the reading screen from any activity: the extras of the given intent, if any, are
 * copied onto a new intent aimed at ReaderPageActivity. A null intent or one without extras opens
 * the screen with no extras.
 */
package com.qq.reader;

import android.app.Activity;
import android.content.Intent;

import com.qq.reader.activity.ReaderPageActivity;

/**
 * Starts app screens.
 */
public class ActivityJumper {

    /** Opens the reader with the extras of the given intent (filepath, filename, fileauthor, fileencode). */
    public static void openReader(Intent extras, Activity from) {
        Intent intent = new Intent(from, ReaderPageActivity.class);
        if (extras != null && extras.getExtras() != null) {
            intent.putExtras(extras.getExtras());
        }
        from.startActivity(intent);
    }
}
