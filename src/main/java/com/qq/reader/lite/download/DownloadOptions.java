/*
 * Per-task setting read by DownloadManager: with wifiOnly true, the download is skipped unless
 * wifi is connected.
 */
package com.qq.reader.lite.download;

/**
 * How a download may run.
 */
public class DownloadOptions {
    private final boolean wifiOnly;

    public DownloadOptions(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
    }

    public boolean isWifiOnly() {
        return wifiOnly;
    }
}
