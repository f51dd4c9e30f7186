/*
 * Posts a whole-book purchase to "billing/buybook" with buy type 2, so its BuyResult starts in
 * STATE_FAILED.
 */
package com.qq.reader.cservice.buy.book;

import android.content.Context;

import com.qq.reader.cservice.buy.BuyTask;

/**
 * Buys a whole book (buy type 2).
 */
public class BookBuyTask extends BuyTask {

    public BookBuyTask(Context context, String bookId) {
        super(context, bookId, 2);
    }

    @Override
    protected String getPath() {
        return "billing/buybook";
    }
}
