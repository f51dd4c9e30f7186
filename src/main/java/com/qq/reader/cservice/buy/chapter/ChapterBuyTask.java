/*
 * Posts a chapter purchase to "billing/buychapter", starting with buy type 1. A type given through
 * setBuyType takes effect only if it is set before the queued job runs.
 */
package com.qq.reader.cservice.buy.chapter;

import android.content.Context;

import com.qq.reader.cservice.buy.BuyTask;

/**
 * Buys the chapter of a book that the chapter server last refused for want of purchase (buy type 1 = chapter).
 */
public class ChapterBuyTask extends BuyTask {

    public ChapterBuyTask(Context context, String bookId) {
        super(context, bookId, 1);
    }

    public void setBuyType(int buyType) {
        this.buyType = buyType;
    }

    @Override
    protected String getPath() {
        return "billing/buychapter";
    }
}
