/*
 * GET task whose URL is built from the book's network id by ContentUrlBuilder.buildVoteUrl; the
 * callback receives the JSON text and must check code itself.
 */
package com.qq.reader.common.readertask.protocol;

import com.qq.reader.appconfig.ContentUrlBuilder;
import com.qq.reader.common.readertask.ordinal.ConnectionCallback;
import com.qq.reader.common.readertask.ordinal.ReaderProtocolTask;

/**
 * Asks which votes a book takes: JSON {code: 0, results: {TMR: {first, second, third}}}, or code 8000
 * when it takes none.
 */
public class VoteTypeQueryTask extends ReaderProtocolTask {

    public VoteTypeQueryTask(long bookNetId, ConnectionCallback callback) {
        super(callback);
        mUrl = ContentUrlBuilder.buildVoteUrl(bookNetId);
    }
}
