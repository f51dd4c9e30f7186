/*
 * GET task for one book. The URL is built once from bookId when the task is made, and the raw JSON
 * text goes to the callback unparsed.
 */
package com.qq.reader.common.readertask.protocol;

import com.qq.reader.appconfig.ContentUrlBuilder;
import com.qq.reader.common.readertask.ordinal.ConnectionCallback;
import com.qq.reader.common.readertask.ordinal.ReaderProtocolTask;

/**
 * Fetches a book's intro: JSON {title, author, fileformat, downloadinfo, downloadUrl, lastupdatechapterid,
 * drm, isfinished, ...}.
 */
public class QueryBookIntroTask extends ReaderProtocolTask {

    public QueryBookIntroTask(ConnectionCallback callback, String bookId) {
        super(callback);
        mUrl = ContentUrlBuilder.buildBookIntroUrl(bookId);
    }
}
