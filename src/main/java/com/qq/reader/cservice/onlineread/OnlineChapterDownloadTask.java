/*
 * A protocol task that requests one chapter's JSON, keeps the parsed result together with the
 * chapter count and finished flag, and stores the chapter text only on success. run() never
 * throws: success and failure both end with one listener call, when a listener was given, so
 * callers read getResult() inside that callback.
 */
package com.qq.reader.cservice.onlineread;

import com.qq.reader.appconfig.ContentUrlBuilder;
import com.qq.reader.common.protocol.ReadOnline;
import com.qq.reader.common.readertask.ordinal.ReaderProtocolTask;

import org.json.JSONObject;

import java.io.File;

/**
 * Fetches one chapter from the book server and, when the server gives its text, writes it to the
 * chapter file (OnlineFileHelper). The outcome is in getResult(); the listener runs on the same thread.
 */
public class OnlineChapterDownloadTask extends ReaderProtocolTask {

    public interface Listener {
        void onFinish(OnlineChapterDownloadTask task);
    }

    private final String bookId;
    private final int chapterId;
    private final File file;
    private final Listener listener;
    private ReadOnline.ReadOnlineResult result;
    private int chapterCount;
    /**
     * Stays -1 until an answer carrying "isfinished" is parsed.
     */
    private int finished = -1;

    public OnlineChapterDownloadTask(String bookId, int chapterId, File file, Listener listener) {
        super(null);
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.file = file;
        this.listener = listener;
        // The URL is fixed here; a subclass may still append to mUrl in its initializer before the
        // task runs.
        mUrl = ContentUrlBuilder.buildChapterUrl(bookId, chapterId);
    }

    @Override
    public void run() {
        try {
            JSONObject o = new JSONObject(request(mUrl, getRequestContent()));
            result = ReadOnline.ReadOnlineResult.parse(o);
            // Missing keys give 0 and -1, the "unknown" values that the getters document.
            chapterCount = o.optInt("chaptercount", 0);
            finished = o.optInt("isfinished", -1);
            if (result.getResultCode() == ReadOnline.CODE_OK) {
                // Only a CODE_OK answer is written; other codes leave any existing chapter file as
                // it was.
                OnlineFileHelper.writeFile(file, o.optString("content", "").getBytes("UTF-8"));
            }
        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null", so startsWith cannot
            // throw. Only a message starting with "HTTP 404" maps to CODE_NO_CHAPTER; every other
            // failure maps to CODE_NET_ERROR, including a failed file write after a CODE_OK parse.
            boolean missing = String.valueOf(e.getMessage()).startsWith("HTTP 404");
            result = missing ? new ReadOnline.ReadOnlineResult(ReadOnline.CODE_NO_CHAPTER, "\u4e66\u7c4d\u4e0d\u5b58\u5728")
                    : new ReadOnline.ReadOnlineResult(ReadOnline.CODE_NET_ERROR,
                    "\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
        }
        if (listener != null) {
            listener.onFinish(this);
        }
    }

    public String getBookId() {
        return bookId;
    }

    public int getChapterId() {
        return chapterId;
    }

    public File getFile() {
        return file;
    }

    public ReadOnline.ReadOnlineResult getResult() {
        return result;
    }

    /** The book's chapter count the server reported (0 = unknown). */
    public int getChapterCount() {
        return chapterCount;
    }

    /** 1 finished, 0 not, -1 unknown. */
    public int getFinished() {
        return finished;
    }
}
