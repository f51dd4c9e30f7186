/*
 * Fetches the chapter-list JSON of one book through the reader task runner and keeps the parsed
 * BuyInfo and a state for polling. load() marks the state loading and queues a protocol task. That
 * task's callback parses the "buyinfo" object, sets the state, then passes the raw answer or error
 * to the current callback through deliver(). The callback and handler are read only when the
 * answer arrives, so changing them during a load redirects that answer.
 */
package com.qq.reader.module.bookchapter.buy;

import android.content.Context;
import android.os.Handler;

import com.qq.reader.appconfig.ContentUrlBuilder;
import com.qq.reader.common.readertask.ReaderTaskRunner;
import com.qq.reader.common.readertask.ordinal.ConnectionCallback;
import com.qq.reader.common.readertask.ordinal.ReaderProtocolTask;
import com.qq.reader.cservice.onlineread.OnlineTag;

import org.json.JSONObject;

/**
 * Loads the buy info of one book (its chapter list from the book server) off the main thread. The callback hears
 * the answer on the handler's thread when a handler is set. State: 0 not loaded, -2 loading, 1 ready, 3 failed.
 */
public class BuyInfoProvider {

    public static final int STATE_IDLE = 0;
    public static final int STATE_LOADING = -2;
    public static final int STATE_READY = 1;
    public static final int STATE_FAILED = 3;

    private final Context context;
    private final OnlineTag tag;
    private Handler handler;
    private ConnectionCallback callback;
    private volatile int state = STATE_IDLE;
    private volatile BuyInfo buyInfo;

    public BuyInfoProvider(Context context, OnlineTag tag) {
        this.context = context;
        this.tag = tag;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /** Sets who hears the answer, and loads unless a load is running. */
    public void setCallback(ConnectionCallback callback) {
        this.callback = callback;
        // A ready or failed provider loads again here. Only a load still running is not restarted,
        // and it reports to this new callback.
        if (state != STATE_LOADING) {
            load();
        }
    }

    public void load(ConnectionCallback callback) {
        // The callback is replaced even when load() returns early because a load is running.
        this.callback = callback;
        load();
    }

    /**
     * Synchronized so two callers cannot both pass the check and queue two tasks. The answer
     * callbacks reset the state without taking the lock.
     */
    public synchronized void load() {
        if (state == STATE_LOADING) {
            return;
        }
        state = STATE_LOADING;
        ReaderProtocolTask task = new ReaderProtocolTask(new ConnectionCallback() {
            @Override
            public void onConnectionRecieveData(final ReaderProtocolTask t, final String data, final long time) {
                try {
                    JSONObject o = new JSONObject(data);
                    JSONObject info = o.optJSONObject("buyinfo");
                    // A missing "buyinfo" object still counts as ready, with every BuyInfo
                    // default.
                    buyInfo = new BuyInfo(info != null ? info : new JSONObject());
                    // buyInfo is set before the state, so a caller that sees READY also finds
                    // getBuyInfo() non-null.
                    state = STATE_READY;
                } catch (Exception e) {
                    // Unparsable data takes the error path: the state becomes failed and the
                    // callback gets onConnectionError().
                    onConnectionError(t, e);
                    return;
                }
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        ConnectionCallback cb = callback;
                        if (cb != null) {
                            cb.onConnectionRecieveData(t, data, time);
                        }
                    }
                });
            }

            @Override
            public void onConnectionError(final ReaderProtocolTask t, final Exception e) {
                // A failed load keeps the BuyInfo of an earlier successful load, if there was one.
                state = STATE_FAILED;
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        ConnectionCallback cb = callback;
                        if (cb != null) {
                            cb.onConnectionError(t, e);
                        }
                    }
                });
            }
        }) {
            {
                // This instance initializer runs after the ReaderProtocolTask constructor and sets
                // the URL before the task is queued.
                mUrl = ContentUrlBuilder.buildChapterListUrl(tag.getBookId());
            }
        };
        ReaderTaskRunner.getInstance().addTask(task);
    }

    private void deliver(Runnable r) {
        Handler h = handler;
        if (h != null) {
            h.post(r);
        } else {
            // Without a handler, the callback runs on the thread that received the answer.
            r.run();
        }
    }

    public int getState() {
        return state;
    }

    /** null until loaded. */
    public BuyInfo getBuyInfo() {
        return buyInfo;
    }
}
