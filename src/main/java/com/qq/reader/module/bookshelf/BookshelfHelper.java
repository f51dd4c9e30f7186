/*
 * Both public methods go through change with 1 to set private reading or 0 to cancel it, and queue
 * one short task on the reader task runner. That task signs in first if needed, then hands the
 * callback a JSON string built from bookId and the value. The code shown here sends nothing
 * further.
 */
package com.qq.reader.module.bookshelf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.qq.reader.common.login.LoginHelper;
import com.qq.reader.common.readertask.ReaderTaskRunner;
import com.qq.reader.common.readertask.ordinal.ConnectionCallback;
import com.qq.reader.common.readertask.ordinal.ReaderProtocolTask;
import com.qq.reader.common.readertask.ordinal.ReaderShortTask;

/**
 * Private reading of a shelf book (the book is hidden from the account's public reading record).
 * The setting belongs to the signed-in account: when signed out, sign-in runs first and onLogin runs on
 * the main thread after it succeeded. The setting itself is kept on the shelf entry by the callback
 * (BookmarkDbHelper.setPrivateProperty); the callback gets {"code":0,"bid":..,"private":0|1}
 * on the task runner's thread, or onConnectionError when sign-in did not succeed.
 */
public class BookshelfHelper {

    public static void setPrivateRead(Activity activity, long bookId, ConnectionCallback callback, Runnable onLogin) {
        change(bookId, 1, callback, onLogin, activity);
    }

    public static void cancelPrivateRead(Activity activity, long bookId, ConnectionCallback callback, Runnable onLogin) {
        change(bookId, 0, callback, onLogin, activity);
    }

    private static void change(final long bookId, final int value, final ConnectionCallback callback,
                               final Runnable onLogin, final Activity activity) {
        // This task is never queued; it only serves as the task argument passed to the callback.
        final ReaderProtocolTask task = new ReaderProtocolTask(callback);
        ReaderTaskRunner.getInstance().addTask(new ReaderShortTask() {
            @Override
            public void run() {
                // login returns a result code that is checked here, so the runner task waits for
                // sign-in to finish.
                if (!LoginHelper.isLoggedIn()) {
                    int result = LoginHelper.login(activity.getApplicationContext());
                    if (result != LoginHelper.RESULT_OK) {
                        // On a failed sign-in the callback gets an error carrying the result code,
                        // and onLogin does not run.
                        callback.onConnectionError(task, new IllegalStateException("sign-in result " + result));
                        return;
                    }
                    if (onLogin != null) {
                        // onLogin is posted only when a sign-in happened in this call. The
                        // callback below then runs right away on the runner thread, so it may run
                        // before onLogin.
                        new Handler(Looper.getMainLooper()).post(onLogin);
                    }
                }
                // Example: bookId 123 with value 1 gives {"code":0,"bid":123,"private":1}.
                callback.onConnectionRecieveData(task, "{\"code\":0,\"bid\":" + bookId + ",\"private\":" + value + "}", 0);
            }
        });
    }
}
