/*
 * Runs one blocking request on its own thread. It builds a GET URL from the result's book id,
 * format and channel, requires code 0 in the JSON reply and lets DownloadResult parse it, then
 * picks one listener callback. The shared DownloadResult is both input and output, so the listener
 * reads the parsed state and URL from the object it was given.
 */
package com.qq.reader.cservice.download.book;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.qq.reader.appconfig.ContentUrlBuilder;
import com.qq.reader.common.readertask.ordinal.ReaderProtocolTask;

import org.json.JSONObject;

/**
 * Asks the billing server whether the whole book may be downloaded ("billing/download"): state 1 with the file URL
 * -> onDownloadProgress; another state (not bought) -> onDownloadFinish; no answer -> onDownloadError.
 */
public class BookDownloadThread extends Thread {

    private final Context context;
    private final DownloadResult result;
    private DownloadListener listener;

    public BookDownloadThread(Context context, DownloadResult result) {
        super("BookDownloadThread");
        this.context = context;
        this.result = result;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // The listener is read once at the start, so a setListener call made after the thread
        // starts running has no effect on this run.
        DownloadListener l = listener;
        try {
            String url = ContentUrlBuilder.getServerUrl() + "billing/download?bid=" + Uri.encode(result.getBookId())
                    + "&format=" + Uri.encode(result.getFileType()) + "&channel=" + Uri.encode(result.getNetChannel());
            JSONObject o = new JSONObject(ReaderProtocolTask.request(url, null));
            // A missing code counts as -1. Any non-zero code is handled like a network failure and
            // reaches onDownloadError.
            if (o.optInt("code", -1) != 0) {
                throw new Exception("code " + o.optInt("code", -1) + " " + o.optString("msg"));
            }
            result.parse(o);
        } catch (Exception e) {
            Log.w("BookDownloadThread", "download info of " + result.getBookId() + " failed: " + e);
            if (l != null) {
                l.onDownloadError(result);
            }
            return;
        }
        if (l == null) {
            return;
        }
        // Progress is reported only when the state is 1 and a URL came back. State 1 with an empty
        // URL goes to onDownloadFinish, like a book that was not bought.
        if (result.getState() == 1 && result.getDownloadUrl().length() > 0) {
            l.onDownloadProgress(result);
        } else {
            l.onDownloadFinish(result);
        }
    }
}
