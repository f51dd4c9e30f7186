/*
 * Starts sign-in for the activity the object was built with. A ReaderBaseActivity runs its own
 * login flow; any other activity gets LoginHelper.login with the application context in a
 * background task.
 */
package com.qq.reader.common.web.js;

import android.app.Activity;

import com.qq.reader.activity.ReaderBaseActivity;
import com.qq.reader.common.login.LoginHelper;
import com.qq.reader.common.readertask.ReaderTaskRunner;
import com.qq.reader.common.readertask.ordinal.ReaderShortTask;

/**
 * Sign-in asked for by a web page: runs the activity's own sign-in flow (its login callback gets the result).
 */
public class JSLogin {

    private final Activity activity;

    public JSLogin(Activity activity) {
        this.activity = activity;
    }

    public void toLogin() {
        if (activity instanceof ReaderBaseActivity) {
            ((ReaderBaseActivity) activity).startLogin();
            return;
        }
        // The application context is captured so the background task holds no reference to the
        // activity.
        final android.content.Context ctx = activity.getApplicationContext();
        ReaderTaskRunner.getInstance().addTask(new ReaderShortTask() {
            @Override
            public void run() {
                LoginHelper.login(ctx);
            }
        });
    }
}
