/*
 * Holds one book's download or permission answer. Callers create it with the book id and may set
 * the wanted channel and file type; the request code then fills the rest through parse(). Fields
 * the server never sends keep their defaults: state -1, empty strings and zero numbers.
 */
package com.qq.reader.cservice.download.book;

import org.json.JSONObject;

/**
 * The server's answer about downloading or reading one book: permission state, URL of the whole-book file,
 * type (5 = limit-free, with its end time) and when to check the permission again.
 */
public class DownloadResult {

    private final String bookId;
    private String netChannel = "";
    private String fileType = "";
    /**
     * Stays -1 until an answer carries a state, so -1 means no state was received.
     */
    private int state = -1;
    private long nextCheckTime;
    private String downloadUrl = "";
    private int type;
    private long endTime;
    private String message = "";

    /** Keeps this very String instance (the activity compares it by reference). */
    public DownloadResult(String bookId) {
        this.bookId = bookId;
    }

    /** Reads {state, url, type, endtime, nextchecktime, msg}. */
    void parse(JSONObject o) {
        // Each opt call falls back to the current value, so a missing key leaves the earlier or
        // default value in place; e.g. an answer without "url" keeps downloadUrl as "" or as its
        // previous value.
        state = o.optInt("state", state);
        downloadUrl = o.optString("url", downloadUrl);
        type = o.optInt("type", type);
        endTime = o.optLong("endtime", endTime);
        nextCheckTime = o.optLong("nextchecktime", nextCheckTime);
        message = o.optString("msg", message);
    }

    public String getBookId() {
        return bookId;
    }

    public void setNetChannel(String channel) {
        // Null is stored as "" so the getter never returns null; setFileType does the same.
        netChannel = channel == null ? "" : channel;
    }

    public String getNetChannel() {
        return netChannel;
    }

    /** The local file type the book is wanted in ("qteb" for local typeset books). */
    public void setFileType(String type) {
        fileType = type == null ? "" : type;
    }

    public String getFileType() {
        return fileType;
    }

    public int getState() {
        return state;
    }

    public long getNextCheckTime() {
        return nextCheckTime;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public int getType() {
        return type;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getMessage() {
        return message;
    }
}
