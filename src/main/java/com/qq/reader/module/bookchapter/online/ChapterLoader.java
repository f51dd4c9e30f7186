/*
 * Keeps one book's chapter list as a JSON object, seeded from the cached file at construction and
 * replaced by a server fetch or a cache reread, while loadState moves through NONE, LOADING, READY
 * and FAILED. Server loads run on the ReaderTaskRunner thread: they parse the response, write it
 * to the chapter-list file, broadcast any growth in chapter count and, when asked, post message
 * 21000. For load() they then download each chapter file that is absent or empty, and end with a
 * success or failure broadcast and message 21012 or 21013. Messages reach only the handler given
 * to setHandler and are dropped after stop(), and a second server load is refused while one is
 * LOADING.
 */
package com.qq.reader.module.bookchapter.online;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.qq.reader.appconfig.ContentUrlBuilder;
import com.qq.reader.common.protocol.ReadOnline;
import com.qq.reader.common.readertask.ReaderTaskRunner;
import com.qq.reader.common.readertask.ordinal.ConnectionCallback;
import com.qq.reader.common.readertask.ordinal.ReaderProtocolTask;
import com.qq.reader.cservice.onlineread.OnlineChapterDownloadTask;
import com.qq.reader.cservice.onlineread.OnlineFileHelper;
import com.qq.reader.module.bookchapter.buy.BuyInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * Loads an online book's chapter list (and its buy info) from the book server or the cached copy
 * (OnlineFileHelper), and on load() also fetches every chapter file still missing.
 * Handler messages: 21000 list loaded (arg1 state, obj OnlineChapter2), 21012/21013 all chapters
 * fetched / failed. Broadcasts com.qq.reader.chapter.updatecount and .updatefilelist when the list grew,
 * com.qq.reader.chapter.DownloadSucess / DownloadFailed after load().
 */
public class ChapterLoader {

    /**
     * checkState reports LOADING as -2 rather than 2; the others keep these values.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_READY = 1;
    public static final int STATE_LOADING = 2;
    public static final int STATE_FAILED = 3;

    /**
     * A snapshot: it is succeeded only if the state was READY when getLoadResult was called, and
     * it does not follow later loads.
     */
    public static class LoadResult {
        private final boolean succeeded;

        LoadResult(boolean succeeded) {
            this.succeeded = succeeded;
        }

        public boolean isSucceeded() {
            return succeeded;
        }
    }

    /** The book's purchasable resource, fetched on demand by loadResource. */
    public static class OnlineInfo {
        /**
         * Written on the runner thread by loadResource and read from the caller's thread, hence
         * volatile.
         */
        private volatile long resourceId = -1L;

        /** -1 = not fetched yet. */
        public long getResourceId() {
            return resourceId;
        }
    }

    private final Context context;
    private final String bookId;
    /**
     * One instance per loader; loadResource overwrites its resource id on every successful reply.
     */
    private final OnlineInfo onlineInfo = new OnlineInfo();
    private volatile Handler handler;
    /**
     * The last good list. A failed load leaves the previous one in place, so this can be non-null
     * while loadState is FAILED.
     */
    private volatile JSONObject list;
    private volatile int loadState = STATE_NONE;
    private volatile boolean stopped;
    /**
     * The outcome last posted as 21000; null until postListState has run once.
     */
    private volatile OnlineChapter2 currentChapter;

    public ChapterLoader(Context context, String netBookId) {
        // The context is kept for file access and broadcasts from the runner thread; the
        // application context is used when there is one.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.bookId = netBookId;
        // The cache seeds the list but loadState stays NONE, so the first load() still posts
        // 21000.
        list = OnlineFileHelper.readChapterList(this.context, bookId);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
        // Clearing stopped here is what lets messages flow again after stop(), and lets a later
        // chapter-fetch loop run to its end.
        stopped = false;
    }

    /** Loads the list from the server, then fetches every missing chapter file; 21000 tells only of a list not loaded before. */
    public void load() {
        // notify is true unless the state is already READY; a second load() after a successful one
        // posts no 21000 but still downloads missing chapters and posts 21012 or 21013.
        loadFromServer(loadState != STATE_READY, true);
    }

    public void loadFromServer(boolean notify) {
        loadFromServer(notify, false);
    }

    public void loadFromCache(boolean notify) {
        // The file is read again rather than reusing list, so a file written since construction is
        // picked up.
        JSONObject o = OnlineFileHelper.readChapterList(context, bookId);
        if (o != null) {
            list = o;
        }
        // A missing or unreadable file marks FAILED but keeps whatever list was already held.
        loadState = o != null ? STATE_READY : STATE_FAILED;
        if (notify) {
            postListState();
        }
    }

    /** No more messages; running work finishes quietly. */
    public void stop() {
        // stopped also ends the chapter loop between two chapters; clearing handler makes send
        // drop every later message.
        stopped = true;
        handler = null;
    }

    public void cancel() {
        stop();
        // Only LOADING is reset, so a later load is not refused; the task still running may set
        // READY or FAILED when it finishes.
        if (loadState == STATE_LOADING) {
            loadState = STATE_NONE;
        }
    }

    /** -2 while loading, 1 when the list is there, 3 when the last load failed, 0 before any. */
    public int checkState() {
        // Example: LOADING (2) gives -2, READY (1) gives 1, FAILED (3) gives 3.
        return loadState == STATE_LOADING ? -2 : loadState;
    }

    public int getLoadState() {
        return loadState;
    }

    public LoadResult getLoadResult() {
        return new LoadResult(loadState == STATE_READY);
    }

    /** Never null: empty before the list is loaded. */
    public BuyInfo getBuyInfo() {
        // list is null when neither the cache nor a server load has produced one; BuyInfo then
        // gets an empty object.
        JSONObject o = list == null ? null : list.optJSONObject("buyinfo");
        return new BuyInfo(o != null ? o : new JSONObject());
    }

    public OnlineChapter2 getCurrentChapter() {
        return currentChapter;
    }

    /** The book's category from the chapter list (2 = serial/recommended), -1 unknown. */
    public int getCategory() {
        // optInt returns the fallback -1 both when there is no list and when the key is missing.
        return list == null ? -1 : list.optInt("category", -1);
    }

    public OnlineInfo getOnlineInfo() {
        return onlineInfo;
    }

    /** Fetches the book's resource id (its intro's "resourceid"), then calls back on the runner thread. */
    public void loadResource(final ConnectionCallback callback) {
        // The wrapper stores the resource id before passing the raw data on, so the caller's
        // receive callback always sees getResourceId already updated.
        ReaderProtocolTask task = new ReaderProtocolTask(new ConnectionCallback() {
            @Override
            public void onConnectionRecieveData(ReaderProtocolTask t, String data, long time) {
                try {
                    // A reply without "resourceid" writes -1, which replaces any earlier fetched
                    // value; data that is not JSON goes to the error path instead.
                    onlineInfo.resourceId = new JSONObject(data).optLong("resourceid", -1L);
                } catch (Exception e) {
                    onConnectionError(t, e);
                    return;
                }
                if (callback != null) {
                    callback.onConnectionRecieveData(t, data, time);
                }
            }

            @Override
            public void onConnectionError(ReaderProtocolTask t, Exception e) {
                if (callback != null) {
                    callback.onConnectionError(t, e);
                }
            }
        }) {
            {
                // An instance initializer sets the task's mUrl to the intro URL for this book
                // before the task is queued.
                mUrl = ContentUrlBuilder.buildBookIntroUrl(bookId);
            }
        };
        ReaderTaskRunner.getInstance().addTask(task);
    }

    private void loadFromServer(final boolean notify, final boolean fetchChapters) {
        // A call made while loading returns without queuing anything and without posting a
        // message.
        if (loadState == STATE_LOADING) {
            return;
        }
        // Set before queuing, so checkState returns -2 at once, before the task starts.
        loadState = STATE_LOADING;
        ReaderTaskRunner.getInstance().addTask(new ReaderProtocolTask(null) {
            @Override
            public void run() {
                // The previous list is captured so broadcastGrowth can compare chapter counts.
                JSONObject old = list;
                try {
                    String data = request(ContentUrlBuilder.buildChapterListUrl(bookId), null);
                    // Parsing comes before the file write, so a body that is not JSON throws here
                    // and the cached file is left untouched.
                    JSONObject o = new JSONObject(data);
                    OnlineFileHelper.writeFile(OnlineFileHelper.getChapterListFile(context, bookId),
                            data.getBytes("UTF-8"));
                    list = o;
                    loadState = STATE_READY;
                    broadcastGrowth(old, o);
                } catch (Exception e) {
                    // Every exception ends here, whether from the request, the parse or the file
                    // write; list keeps the previous value.
                    loadState = STATE_FAILED;
                }
                if (notify) {
                    // Posted on failure as well, then with STATE_ERROR.
                    postListState();
                }
                if (fetchChapters && loadState == STATE_READY) {
                    // Downloads run in the same task after the message is posted, so 21000 always
                    // comes before 21012 or 21013.
                    fetchMissingChapters();
                }
            }
        });
    }

    private void postListState() {
        JSONObject o = list;
        // Only READY maps to STATE_DONE (1); any other state, LOADING included, is sent as
        // STATE_ERROR (3).
        int state = loadState == STATE_READY ? OnlineChapter2.STATE_DONE : OnlineChapter2.STATE_ERROR;
        // The chapter to open is the list's lastupdatechapterid, or 0 when there is no list.
        OnlineChapter2 ch = new OnlineChapter2(state, o == null ? 0 : o.optInt("lastupdatechapterid"),
                new OnlineChapter2.BookInfo(o));
        currentChapter = ch;
        send(21000, state, ch);
    }

    private void fetchMissingChapters() {
        // Without a "chapters" array the loop does nothing, ok stays true, and success is reported
        // with chapter id 0.
        JSONArray arr = list.optJSONArray("chapters");
        boolean ok = true;
        int first = 0;
        for (int i = 0; arr != null && i < arr.length() && !stopped; i++) {
            int cid = arr.optJSONObject(i).optInt("cid");
            File f = new File(OnlineFileHelper.getChapterFilePath(context, bookId, cid));
            // A file that exists but has length 0 counts as missing and is downloaded again.
            if (f.exists() && f.length() > 0) {
                continue;
            }
            OnlineChapterDownloadTask task = new OnlineChapterDownloadTask(bookId, cid, f, null);
            // run() is called directly, so downloads happen one after another on this runner
            // thread.
            task.run();
            // The first failed chapter ends the loop; the chapters after it are not attempted.
            if (task.getResult().getResultCode() != ReadOnline.CODE_OK) {
                ok = false;
                break;
            }
            // first is the first chapter downloaded in this run. Example: with chapters 1 to 5 and
            // 1 and 2 already on disk, first becomes 3; it stays 0 when every file already
            // existed.
            if (first == 0) {
                first = cid;
            }
        }
        // After stop(), neither the broadcast nor the message is sent.
        if (stopped) {
            return;
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(ok ? "com.qq.reader.chapter.DownloadSucess" : "com.qq.reader.chapter.DownloadFailed"));
        if (ok) {
            // arg1 is 1 for success; the chapter object carries first and the book facts of the
            // current list.
            send(21012, 1, new OnlineChapter2(OnlineChapter2.STATE_DONE, first, new OnlineChapter2.BookInfo(list)));
        } else {
            send(21013, 0, null);
        }
    }

    /** Tells the reader about chapters the server has beyond the cached list. */
    private void broadcastGrowth(JSONObject old, JSONObject now) {
        // A missing old list counts as 0, and the check below skips it, so the first list ever
        // loaded broadcasts nothing.
        int oldCount = old == null ? 0 : old.optInt("chaptercount");
        int count = now.optInt("chaptercount");
        // Example: an old count of 100 and a new count of 105 broadcasts a count of 105 and the
        // chapters whose cid is above 100.
        if (old == null || count <= oldCount) {
            return;
        }
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        lbm.sendBroadcast(new Intent("com.qq.reader.chapter.updatecount").putExtra("book_id", bookId)
                .putExtra("book_max_chapter", count));
        ArrayList<ReadOnline.ReadOnlineFile> files = new ArrayList<ReadOnline.ReadOnlineFile>();
        JSONArray arr = now.optJSONArray("chapters");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject c = arr.optJSONObject(i);
            // New chapters are chosen by a cid greater than the old chapter count, not by their
            // position in the array.
            if (c.optInt("cid") > oldCount) {
                files.add(new ReadOnline.ReadOnlineFile(c.optInt("cid"), c.optString("name")));
            }
        }
        Bundle b = new Bundle();
        b.putSerializable("chapter_file_list", files);
        lbm.sendBroadcast(new Intent("com.qq.reader.chapter.updatefilelist").putExtra("book_id", bookId).putExtras(b));
    }

    private void send(int what, int arg1, Object obj) {
        // The handler is read once into a local, so a stop() that runs between the check and the
        // send cannot null it halfway through.
        Handler h = handler;
        if (h != null && !stopped) {
            h.sendMessage(h.obtainMessage(what, arg1, 0, obj));
        }
    }
}
