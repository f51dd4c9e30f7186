/*
 * GET task about one book by its numeric network id, which is appended as-is to the query string;
 * the callback receives the unparsed JSON text.
 */
package com.qq.reader.common.readertask.protocol;

import com.qq.reader.appconfig.ContentUrlBuilder;
import com.qq.reader.common.readertask.ordinal.ConnectionCallback;
import com.qq.reader.common.readertask.ordinal.ReaderProtocolTask;

/**
 * Asks the billing server whether a book can be rented and is rented: JSON {isRentBook, isRend}.
 */
public class RentBookQueryTask extends ReaderProtocolTask {

    public RentBookQueryTask(ConnectionCallback callback, long bookNetId) {
        super(callback);
        mUrl = ContentUrlBuilder.getServerUrl() + "billing/rentquery?bid=" + bookNetId;
    }
}
