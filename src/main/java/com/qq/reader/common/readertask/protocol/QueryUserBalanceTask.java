/*
 * Adapts the raw connection callback to BalanceCallback. The response is parsed into a
 * VoucherManager, and exactly one of onBalanceLoaded or onFailed is called, on the pool thread
 * that ran the task. The book id is URL-encoded into a GET query.
 */
package com.qq.reader.common.readertask.protocol;

import android.net.Uri;

import com.qq.reader.appconfig.ContentUrlBuilder;
import com.qq.reader.common.charge.voucher.manager.VoucherManager;
import com.qq.reader.common.readertask.ordinal.ConnectionCallback;
import com.qq.reader.common.readertask.ordinal.ReaderProtocolTask;

import org.json.JSONObject;

/**
 * Asks the billing server for the user's balance and vouchers (for buying the given book).
 */
public class QueryUserBalanceTask extends ReaderProtocolTask {

    public interface BalanceCallback {
        void onBalanceLoaded(VoucherManager info);

        void onFailed();
    }

    public QueryUserBalanceTask(final BalanceCallback callback, String bookId) {
        super(new ConnectionCallback() {
            @Override
            public void onConnectionRecieveData(ReaderProtocolTask task, String data, long time) {
                VoucherManager info = null;
                try {
                    // A JSON syntax error and a null from VoucherManager.parse both end in
                    // onFailed, so the caller never receives a null info.
                    info = VoucherManager.parse(new JSONObject(data));
                } catch (Exception e) {
                    info = null;
                }
                if (info != null) {
                    callback.onBalanceLoaded(info);
                } else {
                    callback.onFailed();
                }
            }

            @Override
            public void onConnectionError(ReaderProtocolTask task, Exception e) {
                callback.onFailed();
            }
        });
        // Uri.encode escapes characters such as & or spaces in the id.
        mUrl = ContentUrlBuilder.getServerUrl() + "billing/balance?bid=" + Uri.encode(bookId);
    }
}
