/*
 * One download: a server-relative id turned into a URL on demand, and a destination path that
 * DownloadManager uses as its key. Null options mean no restriction.
 */
package com.qq.reader.lite.download;

import com.qq.reader.appconfig.ContentUrlBuilder;

/**
 * One file to fetch: the task id is its path on the book server, destPath where it is stored.
 */
public class DownloadTask {
    private final String taskId;
    private final String destPath;
    private final DownloadOptions options;

    public DownloadTask(String taskId, String destPath, DownloadOptions options) {
        this.taskId = taskId;
        this.destPath = destPath;
        this.options = options;
    }

    public String getDestPath() {
        return destPath;
    }

    public DownloadOptions getOptions() {
        return options;
    }

    public String getUrl() {
        // Plain concatenation with no separator added, so the id must fit directly after the
        // server URL, e.g. "update/apk".
        return ContentUrlBuilder.getServerUrl() + taskId;
    }
}
