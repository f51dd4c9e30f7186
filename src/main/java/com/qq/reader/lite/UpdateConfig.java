/*
 * Fixed task id of the update download, appended to the server URL by DownloadTask.getUrl().
 */
package com.qq.reader.lite;

/**
 * The update download: its task id is the APK's path on the book server.
 */
public class UpdateConfig {
    public static final String TASK_ID = "update/apk";
}
