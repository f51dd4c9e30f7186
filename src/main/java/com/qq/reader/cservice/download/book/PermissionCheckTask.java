/*
 * Runs one permission request on the shared ReaderTaskRunner and routes the server's code to a
 * DownloadListener, filling the caller's DownloadResult in place. Set the listener before start():
 * the listener is read once, when the task begins running, so a later change does not reach a
 * check already running.
 */
package com.qq.reader.cservice.download.book;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.qq.reader.appconfig.ContentUrlBuilder;
import com.qq.reader.common.readertask.ReaderTaskRunner;
import com.qq.reader.common.readertask.ordinal.ReaderProtocolTask;
import com.qq.reader.common.readertask.ordinal.ReaderShortTask;

import org.json.JSONObject;

/**
 * Checks again with the licence server ("licence/permission") whether a stored typeset book may still be read.
 * code 0 -> onDownloadProgress (state + next check time); code 1 = not bought -> onDownloadFinish;
 * refused or no answer -> onDownloadError.
 */
public class PermissionCheckTask {

    private final Context context;
    private final DownloadResult result;
    private DownloadListener listener;

    public PermissionCheckTask(Context context, DownloadResult result) {
        this.context = context;
        this.result = result;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void start() {
        ReaderTaskRunner.getInstance().addTask(new ReaderShortTask() {
            @Override
            public void run() {
                DownloadListener l = listener;
                int code;
                try {
                    // The book id is URI-encoded into the request body; any failure, such as a
                    // network error or a body that is not JSON, lands in the catch and counts as
                    // code -1.
                    JSONObject o = new JSONObject(ReaderProtocolTask.request(
                            ContentUrlBuilder.getServerUrl() + "licence/permission", "bid=" + Uri.encode(result.getBookId())));
                    code = o.optInt("code", -1);
                    // Parsed whatever the code is, so even a refused answer can pass its state or
                    // msg to the listener.
                    result.parse(o);
                } catch (Exception e) {
                    Log.w("PermissionCheckTask", "permission check of " + result.getBookId() + " failed: " + e);
                    code = -1;
                }
                // Without a listener the answer is only stored in result.
                if (l == null) {
                    return;
                }
                if (code == 0) {
                    l.onDownloadProgress(result);
                } else if (code == 1) {
                    l.onDownloadFinish(result);
                } else {
                    l.onDownloadError(result);
                }
            }
        });
    }
}
