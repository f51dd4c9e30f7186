/*
 * Callback contract for book-server requests: each method receives the DownloadResult object the
 * request was built with, filled as far as the answer allowed, so read its fields rather than rely
 * on the method alone.
 */
package com.qq.reader.cservice.download.book;

/**
 * Told the answer of a download-info or permission request (BookDownloadThread, PermissionCheckTask),
 * on the request's thread: progress = the info arrived (with URL / permission state), error = no answer or refused,
 * finish = answered but not allowed as asked (state tells why).
 */
public interface DownloadListener {

    void onDownloadProgress(DownloadResult result);

    void onDownloadError(DownloadResult result);

    void onDownloadFinish(DownloadResult result);
}
