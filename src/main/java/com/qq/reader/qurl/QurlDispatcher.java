/*
 * Builds a VIEW intent from the URL, applies the optional jump options, checks that some activity
 * resolves it, then starts it, for a result when a request code is set.
 */
package com.qq.reader.qurl;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens "uniteqqreader://..." page URLs (author page, book detail) in the app that handles them.
 * Throws ActivityNotFoundException when no installed app does (the full reader is absent here).
 */
public class QurlDispatcher {

    public static void dispatch(Activity activity, String url, Object param) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A param of any other type is ignored, as if none were given.
        JumpActivityParameter p = param instanceof JumpActivityParameter ? (JumpActivityParameter) param : null;
        if (p != null && p.getFlags() != 0) {
            intent.addFlags(p.getFlags());
        }
        // Checking before starting turns a missing handler into the exception described above
        // instead of a start attempt.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            throw new ActivityNotFoundException("no app for " + url);
        }
        // Zero counts as a valid request code; only negative values start without a result.
        if (p != null && p.getRequestCode() >= 0) {
            activity.startActivityForResult(intent, p.getRequestCode());
        } else {
            activity.startActivity(intent);
        }
    }
}
