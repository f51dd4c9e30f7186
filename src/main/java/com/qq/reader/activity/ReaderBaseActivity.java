/*
 * Base activity for reader screens. A main-looper handler forwards every message to the
 * overridable handleMessage. showReaderDialog builds dialogs through the createDialog hook and
 * reports their dismissal through onDialogDismissed, and startLogin runs a sign-in as a worker
 * task. The loginPending flag links these last two: while a sign-in runs, dismissals are not
 * reported, and the posted result clears the flag before calling loginCallback.
 */
package com.qq.reader.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Window;

import com.qq.reader.common.config.CommonConfig;
import com.qq.reader.common.login.LoginCallback;
import com.qq.reader.common.login.LoginHelper;
import com.qq.reader.common.readertask.ReaderTaskRunner;
import com.qq.reader.common.readertask.ordinal.ReaderShortTask;

/**
 * Base of the reader screens: one main-thread handler, id-based dialogs, the sign-in flow and a
 * few window flags.
 */
public class ReaderBaseActivity extends FragmentActivity {

    /** Every message of this screen lands in handleMessage. */
    protected Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return ReaderBaseActivity.this.handleMessage(msg);
        }
    });
    /** Told the result of startLogin (and of the recharge flow): 1 ok, 2 failed, 3 cancelled. */
    protected LoginCallback loginCallback;
    /** A sign-in is under way: a dialog closed by its sign-in button leaves the end to loginCallback. */
    private boolean loginPending;
    private boolean titleBarEnabled = true;
    private boolean slideBackEnabled = true;
    private String statPageName;

    public Handler getHandler() {
        return handler;
    }

    /** Messages nobody handles end here. */
    protected boolean handleMessage(Message msg) {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screens with the default setting draw their own title bar.
        if (useDefaultSetting()) {
            setTitleBarEnabled(false);
        }
    }

    /** False: the screen sets up its window itself. */
    public boolean useDefaultSetting() {
        return true;
    }

    /** Only takes effect before the content view is set. */
    public void setTitleBarEnabled(boolean enabled) {
        titleBarEnabled = enabled;
        if (!enabled) {
            // requestWindowFeature throws once the content has been set; the exception is only
            // logged, and the flag has already been stored.
            try {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
            } catch (RuntimeException e) {
                Log.w("ReaderBaseActivity", "title bar already set up: " + e);
            }
        }
    }

    public void setSlideBackEnabled(boolean enabled) {
        slideBackEnabled = enabled;
    }

    /** Name of the screen in the statistics log. */
    public void setStatPageName(String name) {
        statPageName = name;
        Log.d("stat", "page " + name);
    }

    public Activity getHostActivity() {
        return this;
    }

    /** Hook run once the screen's content is set up. */
    public void onContextReady(Context context) {
    }

    /** The online book being read; cleared on exit when it is still this book. */
    public void setCurrentBookId(String bookId) {
        CommonConfig.pendingBookId = bookId;
    }

    public void showReaderDialog(int id) {
        showReaderDialog(id, null);
    }

    public void showReaderDialog(int id, Bundle args) {
        // A finishing screen shows no dialog, and a null from createDialog shows nothing either.
        if (isFinishing()) {
            return;
        }
        final Dialog dialog = createDialog(id, args);
        if (dialog == null) {
            return;
        }
        // The listener is installed only here, so a dialog shown directly with Dialog.show never
        // reaches onDialogDismissed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // While a sign-in runs, the dismissal is swallowed and the outcome arrives through
                // loginCallback instead.
                if (!loginPending) {
                    onDialogDismissed(d);
                }
            }
        });
        dialog.show();
    }

    /** The dialog for an id, or null for none. */
    protected Dialog createDialog(int id, Bundle args) {
        return null;
    }

    protected void onDialogDismissed(DialogInterface dialog) {
    }

    /**
     * Signs in (off the main thread); loginCallback gets the result on the main thread. The sign-in starts
     * from the handler, so a dialog closed by its sign-in button has queued its dismiss before any result.
     */
    public void startLogin() {
        // The worker gets the application context, not this activity.
        final Context context = getApplicationContext();
        // Set on the calling thread before anything is posted, so a dismissal that follows already
        // finds it set.
        loginPending = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // LoginHelper.login runs as a short task on the task runner, off the main thread,
                // and its result is posted back to the handler.
                ReaderTaskRunner.getInstance().addTask(new ReaderShortTask() {
                    @Override
                    public void run() {
                        final int result = LoginHelper.login(context);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The flag is cleared before the callback runs. The callback is
                                // read once into a local, and when it is null the result is
                                // dropped.
                                loginPending = false;
                                LoginCallback callback = loginCallback;
                                if (callback != null) {
                                    callback.onLoginResult(result);
                                }
                            }
                        });
                    }
                });
            }
        });
    }
}
