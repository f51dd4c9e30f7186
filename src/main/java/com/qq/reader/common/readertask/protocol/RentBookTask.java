/*
 * POST task: overriding getRequestContent makes ReaderProtocolTask.request send a form body with
 * the book id to the rent endpoint.
 */
package com.qq.reader.common.readertask.protocol;

import com.qq.reader.appconfig.ContentUrlBuilder;
import com.qq.reader.common.readertask.ordinal.ConnectionCallback;
import com.qq.reader.common.readertask.ordinal.ReaderProtocolTask;

/**
 * Rents a book from the billing server: JSON {code (0 = rented), msg}.
 */
public class RentBookTask extends ReaderProtocolTask {

    private final long bookNetId;

    public RentBookTask(ConnectionCallback callback, long bookNetId) {
        super(callback);
        this.bookNetId = bookNetId;
        mUrl = ContentUrlBuilder.getServerUrl() + "billing/rent";
    }

    @Override
    protected String getRequestContent() {
        // Never null, so the request is always a POST; for example, id 42 sends "bid=42".
        return "bid=" + bookNetId;
    }
}
