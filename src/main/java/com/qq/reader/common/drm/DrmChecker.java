/*
 * Decides whether a book file can be opened at once or needs sign-in or a licence, and asks the
 * licence server for one. check() works only from the local file system and the login state, while
 * requestLicense runs the network request on a ReaderTaskRunner task and reports through the
 * DrmListener set beforehand. Every server answer is mapped to an error code, so the listener's
 * onIdentifyError is the only callback this class ever calls.
 */
package com.qq.reader.common.drm;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.qq.reader.appconfig.ContentUrlBuilder;
import com.qq.reader.common.drm.callback.DrmListener;
import com.qq.reader.common.login.LoginHelper;
import com.qq.reader.common.readertask.ReaderTaskRunner;
import com.qq.reader.common.readertask.ordinal.ReaderProtocolTask;
import com.qq.reader.common.readertask.ordinal.ReaderShortTask;

import org.json.JSONObject;

import java.io.File;
import java.util.Locale;

/**
 * Licence check of a book file. A file is protected when it is a typeset format (teb/qteb/trial) or has a DRM
 * header file beside it; protected files need a licence from the licence server ("licence/request").
 * This app cannot decode protected files, so it never stores a key and never reports a protected book ready.
 */
public class DrmChecker {

    private static final String TAG = "DrmChecker";
    private final Activity activity;
    private final String bookPath;
    /**
     * Not final and read once per request, so a listener set or replaced after requestLicense
     * still hears that request's outcome.
     */
    private DrmListener listener;

    public DrmChecker(Activity activity, String bookPath) {
        this.activity = activity;
        this.bookPath = bookPath;
    }

    public static String getDrmFilePath(String bookPath) {
        return bookPath + ".drm";
    }

    public static String getDrmKeyPath(String bookPath) {
        return bookPath + ".key";
    }

    /** 0 open now; 1 licence needed; -2 stored licence must be renewed; 2 sign-in needed; -3 no such file. */
    public int check() {
        // The existence test comes first, so a missing file gives -3 even for a protected format.
        if (bookPath == null || !new File(bookPath).exists()) {
            return -3;
        }
        if (!isProtected(bookPath)) {
            return 0;
        }
        // Sign-in is checked before the key file, so a signed-out user gets 2 even when a key file
        // exists.
        if (!LoginHelper.isLoggedIn()) {
            return 2;
        }
        // A .key file beside the book means a licence was stored before and must be renewed (-2);
        // without one a fresh licence is needed (1).
        return new File(getDrmKeyPath(bookPath)).exists() ? -2 : 1;
    }

    private static boolean isProtected(String path) {
        // Locale.US keeps the lowercase mapping independent of the device language, so "BOOK.TEB"
        // becomes "book.teb" and matches.
        String p = path.toLowerCase(Locale.US);
        // The .drm header check makes any extension protected when the header file exists beside
        // the book.
        return p.endsWith(".teb") || p.endsWith(".qteb") || p.endsWith(".trial") || new File(getDrmFilePath(path)).exists();
    }

    public void setListener(DrmListener listener) {
        this.listener = listener;
    }

    /** Asks the licence server off the main thread; the listener hears the outcome on that thread. */
    public void requestLicense(final String bookNetId, final boolean isTrial) {
        ReaderTaskRunner.getInstance().addTask(new ReaderShortTask() {
            @Override
            public void run() {
                int code;
                try {
                    // The book id is percent-encoded with Uri.encode before it goes into the form
                    // string; the trial flag is sent as 1 or 0.
                    JSONObject o = new JSONObject(ReaderProtocolTask.request(ContentUrlBuilder.getServerUrl()
                            + "licence/request", "bid=" + Uri.encode(bookNetId) + "&trial=" + (isTrial ? 1 : 0)));
                    // A missing or non-numeric code reads as -1, the same as a failed request.
                    code = o.optInt("code", -1);
                    Log.i(TAG, "licence answer for " + bookNetId + ": " + o);
                } catch (Exception e) {
                    Log.w(TAG, "licence request failed: " + e);
                    code = -1;
                }
                // -3/-2/2/3 are the server's refusals; a grant (0) cannot be used: no decoder for protected files
                if (code != -3 && code != -2 && code != 2 && code != 3) {
                    // Every other code, including a grant of 0, becomes -1; e.g. a server answer
                    // of 5 reaches the listener as -1.
                    code = -1;
                }
                // Copying the field once means a listener cleared between the null test and the
                // call cannot cause a NullPointerException.
                DrmListener l = listener;
                if (l != null) {
                    l.onIdentifyError(code);
                }
            }
        });
    }
}
