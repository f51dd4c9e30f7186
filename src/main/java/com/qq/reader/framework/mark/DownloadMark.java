/*
 * Shelf mark keyed by the net book id as a string, carrying author and download URL; it looks up
 * its download task on demand instead of holding it.
 */
package com.qq.reader.framework.mark;

import com.qq.reader.common.download.task.DownloadTaskManager;
import com.qq.reader.cservice.download.book.BookDownloadManager;
import com.qq.reader.cservice.download.book.DownloadBookTask;

/**
 * Shelf mark of a book whose file is (being) downloaded; its download task lives in the download manager.
 */
public class DownloadMark extends Mark {

    public DownloadMark(long bookId, String bookName, String author, String downloadUrl) {
        super(String.valueOf(bookId), bookName);
        this.bookId = bookId;
        this.author = author;
        this.downloadUrl = downloadUrl;
    }

    /** The running or stored download of this book, null when none. */
    public DownloadBookTask getDownloadTask() {
        // The manager obtained for 1001 is asked first, so a task in progress wins. Only when it
        // has none is the database queried, which may also give null.
        DownloadBookTask task = ((BookDownloadManager) DownloadTaskManager.getManager(1001)).getTask(bookId);
        return task != null ? task : com.qq.reader.common.db.handle.DbHandle.getInstance().queryTask(bookId);
    }
}
