/*
 * Builds shelf entries outside the reader and hands them to the bookmark database helper.
 */
package com.qq.reader.framework.mark;

import com.qq.reader.common.db.handle.BookmarkDbHelper;

/**
 * Shelf entries made outside the reader.
 */
public class MarkHelper {

    /** Puts an online book that is read as a downloaded file (not txt) on the shelf as a download entry. */
    public static void addDownloadMark(Long bookId, String title, String author, String downloadInfo) {
        // A null id saves nothing and gives the caller no signal.
        if (bookId == null) {
            return;
        }
        DownloadMark mark = new DownloadMark(bookId, title, author, downloadInfo);
        // The operate time is set to now before saving, so the entry carries the moment it was
        // added.
        mark.setOperateTime(System.currentTimeMillis());
        BookmarkDbHelper.getInstance().saveMark(mark, false);
    }
}
