/*
 * Holds the state of the top page in a PageState and announces its changes. setState records the
 * previous type, clears ready for non-text pages, tells the StateObserver at once and posts one
 * notification to the main looper. notifyChanged cancels that pending post and calls
 * Callback.onPageChanged directly, which is how a switch back to 999 reaches the callback. reset
 * swaps in a fresh PageState that keeps only the type.
 */
package com.qq.reader.module.readpage;

import android.os.Handler;
import android.os.Looper;

import com.qq.reader.common.protocol.ReadOnline;
import com.qq.reader.framework.cloud.CloudBook;
import com.qq.reader.readengine.kernel.PageIndex;

/**
 * Page state of the book core: which kind of page is on top (999 text, 1000 loading, 1001 retry,
 * 1003/1009 pay, 1004 book end, 1005 login, 1006 VIP, 1008 head page) and its texts.
 */
public class PageListener {

    public interface Callback {
        void onPageChanged();

        /** 1000 refresh, 1001 batch buy, 1002 recharge, 1003 rent, 1004 voucher, 1005 book resource */
        void onActionClick(int action);

        boolean isPayPageAllowed();

        void reloadCurrentChapter();

        void onChapterNotChargeable();

        void toggleBookFollow();

        void startLoginFlow();

        void onBatchBuyComplete();

        void onCloudBookLoaded(CloudBook book);
    }

    /** Told at once when the state changes (the page switcher redraws). */
    interface StateObserver {
        void onStateSet(int pageType);
    }

    public static class PageState {
        private int pageType = 999;
        private PageIndex pageIndex = PageIndex.current;
        private ReadOnline.ReadOnlineResult result;
        private int chapterIndex;
        private int editStatus;
        private String tipText, chapterName, key, pageText, message;
        private boolean fromNetwork, ready;

        public PageIndex getPageIndex() { return pageIndex; }
        /**
         * A null index falls back to PageIndex.current, so getPageIndex never returns null.
         */
        public void setJumpIndex(PageIndex index) { pageIndex = index == null ? PageIndex.current : index; }
        public ReadOnline.ReadOnlineResult getReadOnlineResult() { return result; }
        public void setReadOnlineResult(ReadOnline.ReadOnlineResult r) { result = r; }
        public int getChapterIndex() { return chapterIndex; }
        public void setChapterIndex(int index) { chapterIndex = index; }
        public String getTipText() { return tipText; }
        public void setTipText(String text) { tipText = text; }
        public int getPageType() { return pageType; }
        public boolean isFromNetwork() { return fromNetwork; }
        public boolean isReady() { return ready; }
        public void setReady(boolean b) { ready = b; }
        public String getChapterName() { return chapterName; }
        public void setChapterName(String s) { chapterName = s; }
        public String getKey() { return key; }
        public void setKey(String s) { key = s; }
        public String getPageText() { return pageText; }
        public void setPageText(String s) { pageText = s; }
        public String getMessage() { return message; }
        public void setMessage(String s) { message = s; }
        public void setEditStatus(int s) { editStatus = s; }
    }

    /**
     * Bound to the main looper, so a posted notification reaches the callback on the UI thread
     * whichever thread called setState.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Callback callback;
    private StateObserver observer;
    private PageState pageInfo = new PageState();
    /**
     * Starts at the same value as PageState, so getLastPageType is 999 until the first setState.
     */
    private int lastPageType = 999;

    /**
     * One shared runnable, so several setState calls before the next loop collapse into a single
     * onPageChanged.
     */
    private final Runnable notifyTask = new Runnable() {
        public void run() {
            notifyChanged();
        }
    };

    public void setCallback(Callback cb) {
        callback = cb;
    }

    public Callback getCallback() {
        return callback;
    }

    void setStateObserver(StateObserver o) {
        observer = o;
    }

    public PageState getPageInfo() {
        return pageInfo;
    }

    public int getPageType() {
        return pageInfo.pageType;
    }

    public int getLastPageType() {
        return lastPageType;
    }

    /** Sets the page type; a non-text page reaches the callback on the next loop (999 is announced by notifyChanged). */
    public void setState(int pageType) {
        lastPageType = pageInfo.pageType;
        pageInfo.pageType = pageType;
        // Any non-text page marks the state not ready; 999 leaves ready as it was.
        if (pageType != 999) {
            pageInfo.ready = false;
        }
        if (observer != null) {
            // The observer runs synchronously, before the posted callback.
            observer.onStateSet(pageType);
        }
        if (pageType != 999) {
            // Removing before posting keeps at most one notification pending.
            mainHandler.removeCallbacks(notifyTask);
            mainHandler.post(notifyTask);
        }
    }

    public void notifyChanged() {
        // Cancels a pending post so a direct call does not make the callback fire a second time.
        mainHandler.removeCallbacks(notifyTask);
        if (callback != null) {
            callback.onPageChanged();
        }
    }

    /** Clears the texts of the page state (book end page starts from a clean state). */
    public void reset() {
        // Only the page type survives; index, result, texts and flags return to their defaults,
        // with pageIndex set to current and ready set to false.
        int type = pageInfo.pageType;
        pageInfo = new PageState();
        pageInfo.pageType = type;
    }
}
