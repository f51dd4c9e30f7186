/*
 * Runs downloads for the whole process. enqueue() records the destination path in a shared set and
 * queues an IO task. That task checks the network, streams the HTTP body into "<dest>.tmp",
 * renames the file into place and finally removes the path from the set. The set is the only
 * shared state and is guarded by locking on itself, so enqueue() and isRunning() agree from any
 * thread. Failures are only logged: nothing reports back to the caller and nothing retries.
 */
package com.qq.reader.lite.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.qq.reader.ReaderApplication;
import com.qq.reader.common.readertask.ReaderTaskRunner;
import com.qq.reader.common.readertask.ordinal.ReaderIOTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads files over HTTP in the background. A file is written next to its destination and
 * renamed into place only when complete, so the destination exists only as a whole file.
 */
public class DownloadManager {
    private static final String TAG = "DownloadManager";
    private static DownloadManager instance;
    /**
     * Destination paths of queued or running tasks. Two tasks with the same destination and
     * different URLs count as one download.
     */
    private final Set<String> running = new HashSet<String>();

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /** Starts the task unless the same destination is already being fetched. */
    public void enqueue(final DownloadTask task) {
        synchronized (running) {
            // add() returns false when the path is already present, so a second caller returns
            // silently.
            if (!running.add(task.getDestPath())) {
                return;
            }
        }
        ReaderTaskRunner.getInstance().addTask(new ReaderIOTask() {
            @Override
            public void run() {
                try {
                    // Any exception, network errors included, stops the task here and is only
                    // logged.
                    download(task);
                } catch (Exception e) {
                    Log.w(TAG, "download failed: " + task.getUrl(), e);
                } finally {
                    // Removal in finally frees the path on every outcome, so the same file can be
                    // enqueued again after a failure or a wifi skip.
                    synchronized (running) {
                        running.remove(task.getDestPath());
                    }
                }
            }
        });
    }

    public boolean isRunning(DownloadTask task) {
        synchronized (running) {
            return running.contains(task.getDestPath());
        }
    }

    private void download(DownloadTask task) throws Exception {
        // Checked when the task runs, not when it is queued. A skipped task is dropped, not
        // deferred, and a task without options runs on any network.
        if (task.getOptions() != null && task.getOptions().isWifiOnly() && !isWifi()) {
            Log.i(TAG, "wifi only, skipped: " + task.getUrl());
            return;
        }
        File dest = new File(task.getDestPath());
        // The partial file sits in the destination's folder, so the final rename stays on one file
        // system.
        File tmp = new File(dest.getPath() + ".tmp");
        if (dest.getParentFile() != null) {
            // The mkdirs() result is ignored. If the folder cannot be made, opening the temp file
            // throws, and enqueue() logs the exception.
            dest.getParentFile().mkdirs();
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(task.getUrl()).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        try {
            // Any status other than 200 ends the download before a file is created.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "HTTP " + code + " for " + task.getUrl());
                return;
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buf = new byte[8192];
                int n;
                // read() returns -1 at end of stream, which ends the loop.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            // A failed rename leaves the old destination, if any, as it was and discards the
            // downloaded bytes.
            if (!tmp.renameTo(dest)) {
                tmp.delete();
                Log.w(TAG, "cannot store " + dest);
                return;
            }
            Log.i(TAG, "downloaded " + dest + " (" + dest.length() + " bytes)");
        } finally {
            conn.disconnect();
            // Deletes a leftover temp file on every exit, including an exception in the middle of
            // the copy.
            if (tmp.exists()) {
                tmp.delete();
            }
        }
    }

    private static boolean isWifi() {
        ConnectivityManager cm = (ConnectivityManager) ReaderApplication.getApplicationImp()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A missing service or no active network counts as not on wifi.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
