/*
 * Carries one HTTP exchange. Subclasses set mUrl in their constructor and override
 * getRequestContent to switch to POST. run calls the static request and passes its text or
 * exception to the callback on the pool thread. LoginHelper also calls request directly, and that
 * call blocks.
 */
package com.qq.reader.common.readertask.ordinal;

import com.qq.reader.common.readertask.ReaderTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A request to the book server. run() (on the task runner's thread) fetches mUrl and hands the answer's text,
 * usually JSON, to the callback; a network failure or an HTTP error status goes to onConnectionError.
 */
public class ReaderProtocolTask extends ReaderTask {

    protected String mUrl;
    protected ConnectionCallback mCallback;

    public ReaderProtocolTask(ConnectionCallback callback) {
        mCallback = callback;
    }

    /** The body of a POST request; null sends a GET. */
    protected String getRequestContent() {
        return null;
    }

    @Override
    public void run() {
        // The elapsed time covers connecting, uploading and reading the whole body.
        long start = System.currentTimeMillis();
        try {
            String data = request(mUrl, getRequestContent());
            if (mCallback != null) {
                mCallback.onConnectionRecieveData(this, data, System.currentTimeMillis() - start);
            }
        } catch (Exception e) {
            if (mCallback != null) {
                mCallback.onConnectionError(this, e);
            }
        }
    }

    public static String request(String url, String post) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Connect limit 10 s, read limit 15 s; the read limit applies to each wait for data, not
        // to the whole body.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        try {
            if (post != null) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                OutputStream out = conn.getOutputStream();
                out.write(post.getBytes("UTF-8"));
                out.close();
            }
            int status = conn.getResponseCode();
            // Any status other than 200, even another 2xx such as 204, becomes an IOException that
            // carries the status and URL.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + status + " for " + url);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) {
                buf.write(b, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8, whatever charset the server declares.
            return buf.toString("UTF-8");
        } finally {
            // disconnect runs on both success and failure.
            conn.disconnect();
        }
    }
}
