/*
 * Drives chapter loading for the reader. getChapterFile resolves a reference to a chapter and
 * makes it the tag's target; startLoad queues a download task for that target; deliver sorts the
 * task's result into one OnlineReader callback. The tag, the reader and the latest requested
 * chapter are shared between the calling thread and worker threads through volatile fields, and
 * release() stops all further reports.
 */
package com.qq.reader.cservice.onlineread;

import android.content.Context;

import com.qq.reader.common.protocol.ReadOnline;
import com.qq.reader.common.readertask.ReaderTaskRunner;

import java.io.File;

/**
 * Loads the chapters of one online book: finds a chapter's file on disk, fetches missing ones from the
 * book server on the task runner, and reports to the OnlineReader.
 */
public class OnlineLoader {

    private final Context context;
    private volatile OnlineTag tag;
    private volatile OnlineReader reader;
    private volatile boolean released;
    /** The target chapter of the latest startLoad; older answers are dropped. */
    private volatile int loadingChapter = -1;

    public OnlineLoader(Context context, OnlineTag tag) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.tag = tag;
    }

    public void setReader(OnlineReader reader) {
        this.reader = reader;
    }

    public OnlineTag getOnlineTag() {
        return tag;
    }

    public void setOnlineTag(OnlineTag tag) {
        this.tag = tag;
    }

    /**
     * The file of a chapter: -12 the current one, -11 the previous, -10 the next, else that chapter id.
     * That chapter becomes the tag's target. Null when there is no such chapter (before the first).
     * The file may not exist yet.
     */
    public File getChapterFile(int reference) {
        OnlineTag t = tag;
        if (t == null || t.getBookId() == null) {
            return null;
        }
        int chapter;
        // E.g. with current chapter 5: -12 gives 5, -11 gives 4, -10 gives 6, and 9 gives chapter
        // 9.
        if (reference == -12) {
            chapter = t.getCurChapter();
        } else if (reference == -11) {
            chapter = t.getCurChapter() - 1;
        } else if (reference == -10) {
            chapter = t.getCurChapter() + 1;
        } else {
            chapter = reference;
        }
        // The first chapter has no previous one: -11 from chapter 1 gives 0, which returns null
        // without moving the target.
        if (chapter < 1) {
            return null;
        }
        t.setTargetChapter(chapter);
        return new File(OnlineFileHelper.getChapterFilePath(context, t.getBookId(), chapter));
    }

    /** Loads the tag's target chapter: from disk when present (unless a refresh is asked), else from the server. */
    public void startLoad() {
        final OnlineTag t = tag;
        if (t == null || released) {
            return;
        }
        final int chapter = t.getTargetChapter();
        final File file = new File(OnlineFileHelper.getChapterFilePath(context, t.getBookId(), chapter));
        // The refresh flag is consumed here, so it applies to one load only.
        final boolean refresh = t.isRefresh();
        t.setRefresh(false);
        // Set before the task is queued, so deliver drops the answers of any earlier load that is
        // still running.
        loadingChapter = chapter;
        final boolean autoPay = t.isAutoPay();
        ReaderTaskRunner.getInstance().addTask(new OnlineChapterDownloadTask(t.getBookId(), chapter, file,
                new OnlineChapterDownloadTask.Listener() {
                    @Override
                    public void onFinish(OnlineChapterDownloadTask task) {
                        deliver(t, task);
                    }
                }) {
            {
                // This instance initializer runs after the base constructor has built mUrl, so the
                // autopay flag, taken from the tag when startLoad ran, is appended to the finished
                // URL.
                if (autoPay) {
                    mUrl += "&autopay=1";
                }
            }

            @Override
            public void run() {
                // A non-empty file on disk is reported without a request. deliver then sees a null
                // result, which it treats as CODE_OK, and a finished flag of -1, which leaves the
                // tag's state unchanged.
                if (!refresh && file.exists() && file.length() > 0) {
                    deliver(t, this);
                } else {
                    super.run();
                }
            }
        });
    }

    /** Fetches the chapter after the tag's current one in the background, without reporting. */
    public void prefetchChapter(OnlineTag t) {
        final int next = t.getCurChapter() + 1;
        // Skips a next chapter beyond a known chapter count; a count of 0 means unknown, so the
        // fetch is tried anyway.
        if (released || t.getBookId() == null || (t.getChapterCount() > 0 && next > t.getChapterCount())) {
            return;
        }
        File file = new File(OnlineFileHelper.getChapterFilePath(context, t.getBookId(), next));
        if (!file.exists() || file.length() == 0) {
            // Without a listener the result is only written to disk and never reported.
            ReaderTaskRunner.getInstance().addTask(new OnlineChapterDownloadTask(t.getBookId(), next, file, null));
        }
    }

    public void release() {
        released = true;
        reader = null;
    }

    private void deliver(OnlineTag t, OnlineChapterDownloadTask task) {
        OnlineReader r = reader;
        // Drops the answer when the loader was released, when the tag was replaced, or when a
        // newer startLoad targets another chapter.
        if (released || r == null || t != tag || task.getChapterId() != loadingChapter) {
            return;
        }
        ReadOnline.ReadOnlineResult result = task.getResult();
        if (task.getFinished() >= 0) {
            t.setFinished(task.getFinished());
        }
        // Only a larger count is reported, and the reader gets a copy, so t itself keeps its old
        // count.
        if (task.getChapterCount() > t.getChapterCount()) {
            // the activity grows its file list on message 100002
            r.onBookInfoUpdated(t.copy().setChapterCount(task.getChapterCount()));
        }
        int code = result == null ? ReadOnline.CODE_OK : result.getResultCode();
        if (code == ReadOnline.CODE_OK) {
            // The reader gets a copy whose current chapter is the downloaded one, while the shared
            // tag only marks its saved offset as used.
            OnlineTag done = t.copy();
            done.setCurChapter(task.getChapterId());
            if (result != null && result.getChapterName().length() > 0) {
                done.setChapterName(result.getChapterName());
            }
            t.setPositionUsed(true);
            r.onChapterDownloaded(done, task);
        } else if (code == ReadOnline.CODE_BOOK_END || code == ReadOnline.CODE_NOT_FINISHED_END) {
            r.onChapterNeedBuy(t, result);
        } else if (code == ReadOnline.CODE_NEED_BUY || code == ReadOnline.CODE_VIP) {
            r.onChapterStateChanged(t, result);
        } else {
            // Login expiry is reported first and then also handled as a failed download.
            if (code == ReadOnline.CODE_LOGIN) {
                r.onLoginExpired();
            }
            r.onChapterDownloadFailed(t, result, task);
        }
    }
}
