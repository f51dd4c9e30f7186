/*
 * Callback contract of OnlineLoader. For each accepted load, exactly one of the four chapter
 * callbacks runs. It may be preceded by onBookInfoUpdated, and on a login code by onLoginExpired.
 */
package com.qq.reader.cservice.onlineread;

import com.qq.reader.common.protocol.ReadOnline;

import java.util.List;

/** What an OnlineLoader reports; called on a background thread. */
public interface OnlineReader {

    /** The target chapter's file is on disk; tag.getCurChapter() is that chapter. */
    void onChapterDownloaded(OnlineTag tag, OnlineChapterDownloadTask task);

    /** The fetch failed (network, unknown chapter, login needed: code -1). */
    void onChapterDownloadFailed(OnlineTag tag, ReadOnline.ReadOnlineResult result, OnlineChapterDownloadTask task);

    /** No chapter beyond the last one: -3 the book is finished, -11 more chapters will come. */
    void onChapterNeedBuy(OnlineTag tag, ReadOnline.ReadOnlineResult result);

    /** The chapter must be bought first (-2) or needs VIP (-5). */
    void onChapterStateChanged(OnlineTag tag, ReadOnline.ReadOnlineResult result);

    /**
     * Called by OnlineLoader just before onChapterDownloadFailed for the same answer.
     */
    void onLoginExpired();

    /** The server knows more chapters than the tag; tag carries the new count. */
    void onBookInfoUpdated(OnlineTag tag);

    void onNewChapterFiles(List<ReadOnline.ReadOnlineFile> list);
}
