/*
 * Maps a manager id to its download manager; only MANAGER_BOOK yields one, and callers cast the
 * result to BookDownloadManager themselves.
 */
package com.qq.reader.common.download.task;

import com.qq.reader.cservice.download.book.BookDownloadManager;

/**
 * Hands out the download managers by id: 1001 = whole-book downloads (BookDownloadManager).
 */
public class DownloadTaskManager {

    public static final int MANAGER_BOOK = 1001;

    public static Object getManager(int id) {
        // Any other id returns null, which makes a caller's cast and call fail with
        // NullPointerException.
        return id == MANAGER_BOOK ? BookDownloadManager.getInstance() : null;
    }
}
