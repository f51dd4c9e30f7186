/*
 * Subclasses supply only the billing path and the buy type. start queues one job on
 * ReaderTaskRunner that posts "bid" and "buytype" as a form body, parses the JSON reply into a
 * BuyResult and reports it to the listener. Every outcome, including network and parse errors,
 * becomes a BuyResult, so the listener gets exactly one callback per start unless none is set.
 */
package com.qq.reader.cservice.buy;

import android.content.Context;
import android.net.Uri;

import com.qq.reader.appconfig.ContentUrlBuilder;
import com.qq.reader.common.readertask.ReaderTaskRunner;
import com.qq.reader.common.readertask.ordinal.ReaderProtocolTask;
import com.qq.reader.common.readertask.ordinal.ReaderShortTask;
import com.qq.reader.cservice.buy.callback.BuyListener;
import com.qq.reader.cservice.buy.callback.BuyResult;

import org.json.JSONObject;

/**
 * A purchase request to the billing server ("billing/..." under the server URL), sent off the main thread;
 * the listener gets the BuyResult on the runner thread.
 */
public abstract class BuyTask {

    protected final Context context;
    protected final String bookId;
    /**
     * Not final so that ChapterBuyTask can change it; the value is read when the queued job runs.
     */
    protected int buyType;
    private BuyListener listener;

    protected BuyTask(Context context, String bookId, int buyType) {
        this.context = context;
        this.bookId = bookId;
        this.buyType = buyType;
    }

    /** Path under the server URL, e.g. "billing/buybook". */
    protected abstract String getPath();

    public void setListener(BuyListener listener) {
        this.listener = listener;
    }

    public void start() {
        ReaderTaskRunner.getInstance().addTask(new ReaderShortTask() {
            @Override
            public void run() {
                BuyResult result = new BuyResult(bookId, buyType);
                try {
                    // The book id is URI-encoded; the buy type is a number and needs no encoding.
                    // For example, book "12 a" with type 1 gives "bid=12%20a&buytype=1".
                    String body = "bid=" + Uri.encode(bookId) + "&buytype=" + buyType;
                    result.parse(new JSONObject(ReaderProtocolTask.request(ContentUrlBuilder.getServerUrl() + getPath(), body)));
                } catch (Exception e) {
                    // Any exception, whether from the network or from malformed JSON, becomes
                    // ERROR_NETWORK with a fixed message, so isSucceeded is false.
                    result.setError(BuyResult.ERROR_NETWORK, "网络异常，购买失败");
                }
                // The listener is read once into a local, so a concurrent setListener cannot swap
                // it between the null check and the call. With no listener set, the result is
                // dropped.
                BuyListener l = listener;
                if (l == null) {
                    return;
                }
                if (result.isSucceeded()) {
                    l.onBuySuccess(result);
                } else {
                    l.onBuyFail(result);
                }
            }
        });
    }
}
