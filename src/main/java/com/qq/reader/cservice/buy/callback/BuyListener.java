/*
 * Exactly one of the two methods is called per BuyTask.start, chosen by BuyResult.isSucceeded.
 */
package com.qq.reader.cservice.buy.callback;

/**
 * Told the outcome of a purchase (ChapterBuyTask, BookBuyTask), on the task's background thread.
 */
public interface BuyListener {

    void onBuySuccess(BuyResult result);

    void onBuyFail(BuyResult result);
}
