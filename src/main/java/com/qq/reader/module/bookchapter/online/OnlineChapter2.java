/*
 * Immutable result that ChapterLoader posts: a state, a chapter id to open and a BookInfo.
 * BookInfo copies four fields out of the chapter-list JSON at construction, so later changes to
 * that object are not seen. A null object gives all zeros.
 */
package com.qq.reader.module.bookchapter.online;

import org.json.JSONObject;

/** The outcome of a chapter-list load (messages 21000/21012): its state, a chapter to open and the book's facts. */
public class OnlineChapter2 {

    /**
     * These are the same numbers as ChapterLoader's READY, LOADING and FAILED, but postListState
     * maps only READY to DONE.
     */
    public static final int STATE_DONE = 1;
    public static final int STATE_LOADING = 2;
    public static final int STATE_ERROR = 3;

    /** Book facts of the chapter list. */
    public static class BookInfo {
        private final long cloudId;
        private final int commentCount;
        private final int chapterCount;
        private final long expireTime;

        public BookInfo(JSONObject o) {
            // optLong and optInt give 0 for a missing or non-numeric key, the same as a null
            // object.
            cloudId = o == null ? 0 : o.optLong("cloudid");
            commentCount = o == null ? 0 : o.optInt("commentcount");
            chapterCount = o == null ? 0 : o.optInt("chaptercount");
            expireTime = o == null ? 0 : o.optLong("limitfreeendtime");
        }

        /** >0 = the book has a cloud reading record. */
        public long getCloudId() {
            return cloudId;
        }

        public int getCommentCount() {
            return commentCount;
        }

        public int getChapterCount() {
            return chapterCount;
        }

        /** End of the limit-free period (ms; 0 = none). */
        public long getExpireTime() {
            return expireTime;
        }
    }

    private final int state;
    private final int chapterId;
    private final BookInfo bookInfo;

    public OnlineChapter2(int state, int chapterId, BookInfo bookInfo) {
        this.state = state;
        this.chapterId = chapterId;
        // A null bookInfo is replaced with an all-zero one, so getBookInfo never returns null.
        this.bookInfo = bookInfo == null ? new BookInfo(null) : bookInfo;
    }

    public int getState() {
        return state;
    }

    public int getChapterId() {
        return chapterId;
    }

    public BookInfo getBookInfo() {
        return bookInfo;
    }
}
