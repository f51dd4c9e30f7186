/*
 * Tracks the reading position of the book shown on the reader page. Positions are pairs {chapter,
 * offset in chapter}: online books (readType 1) take them from the core's current point, and local
 * books derive them from chapter marks through getChapterPageRange. showBookPage queries the cloud
 * on the task runner and compares the result with the local pair, while saveBookPage and
 * recordPosition queue local pairs as CloudTasks. The shared offered key keeps one position from
 * being offered or queued twice. saveBookPage drains the queue front first and keeps what fails.
 */
package com.qq.reader.module.readpage;

import android.content.Context;
import android.os.Handler;

import com.qq.reader.appconfig.AppConfig;
import com.qq.reader.appconfig.ContentUrlBuilder;
import com.qq.reader.common.db.handle.CloudBookDbHandle;
import com.qq.reader.common.login.LoginHelper;
import com.qq.reader.common.readertask.ReaderTaskRunner;
import com.qq.reader.common.readertask.ordinal.ReaderProtocolTask;
import com.qq.reader.common.readertask.ordinal.ReaderShortTask;
import com.qq.reader.cservice.cloud.CloudReadProgress;
import com.qq.reader.cservice.cloud.CloudSyncManager;
import com.qq.reader.framework.cloud.CloudBook;
import com.qq.reader.framework.mark.Mark;
import com.qq.reader.readengine.kernel.BookCore;
import com.qq.reader.readengine.kernel.ChapterPoint;
import com.qq.reader.readengine.model.IBook;

import java.util.LinkedList;

/**
 * Reading-position bookkeeping of the reader page: maps positions to chapters (local books, by chapter
 * marks), offers the cloud reading position when it differs from the local one (message 2000, obj
 * CloudReadProgress), and sends the local position to the cloud, keeping unsent ones as cloud tasks.
 */
public class ReadPageManager {

    /** A position not yet stored in the cloud. */
    public static class CloudTask {
        public final long bookId;
        public final int chapter;
        public final long offset;

        CloudTask(long bookId, int chapter, long offset) {
            this.bookId = bookId;
            this.chapter = chapter;
            this.offset = offset;
        }
    }

    private final Context context;
    private final Handler handler;
    private final int type;
    /**
     * FIFO of unsent positions shared between threads and only touched under its own lock;
     * saveBookPage drains it from the head.
     */
    private final LinkedList<CloudTask> cloudTasks = new LinkedList<CloudTask>();
    /**
     * These fields are written on the caller's thread and read by the background task or by later
     * calls, so they are volatile and each read sees the latest write.
     */
    private volatile Mark[] chapterMarks;
    private volatile Object currentChapter;
    /** "bookId:chapter:offset" of the cloud position last offered, so it is offered once. */
    private volatile String offered;
    private volatile BookCore shownCore;
    private volatile IBook shownBook;

    public ReadPageManager(Context context, Handler handler, int type) {
        this.context = context;
        this.handler = handler;
        this.type = type;
    }

    /** On resume: the next page data shown checks the cloud again. */
    public void init() {
        // Only currentChapter is cleared; offered is kept, so a cloud position already offered is
        // not offered again.
        currentChapter = null;
    }

    public void setChapterMarks(Mark[] marks) {
        chapterMarks = marks;
    }

    /** The data (mark or online tag) last shown; null before any. */
    public Object getCurrentChapter() {
        return currentChapter;
    }

    /** Shows the page data: compares the cloud position of the book with the local one, offering it (2000) when they differ. */
    public void showBookPage(BookCore core, IBook book, Object data) {
        currentChapter = data;
        // Without a net id (<= 0) or a handler, only currentChapter changes, and shownCore and
        // shownBook keep their earlier values.
        if (book == null || book.getBookNetId() <= 0 || handler == null) {
            return;
        }
        shownCore = core;
        shownBook = book;
        final long bookId = book.getBookNetId();
        // The local pair is taken now, on the calling thread, so the task compares against the
        // position at the time of the call.
        final int[] local = currentPosition(core, book);
        final PageListener.Callback callback = core == null ? null : core.getPageListener().getCallback();
        ReaderTaskRunner.getInstance().addTask(new ReaderShortTask() {
            @Override
            public void run() {
                final CloudBook cloud = CloudSyncManager.getInstance().queryBook(bookId);
                if (cloud == null) {
                    return;
                }
                if (callback != null) {
                    // Posted through the handler so the callback runs on that handler's thread,
                    // not on the task runner.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCloudBookLoaded(cloud);
                        }
                    });
                }
                CloudReadProgress p = new CloudReadProgress(bookId, cloud.getChapter(), cloud.getOffset(),
                        cloud.getUpdateTime());
                // The same chapter and offset as the local position means there is nothing to
                // offer.
                if (p.getProgress() == local[0] && p.getOffset() == local[1]) {
                    return;
                }
                String key = bookId + ":" + p.getProgress() + ":" + p.getOffset();
                // The key check sends a given differing cloud position only once, and a position
                // this object saved or recorded itself is never offered back.
                if (!key.equals(offered)) {
                    offered = key;
                    handler.sendMessage(handler.obtainMessage(2000, p));
                }
            }
        });
    }

    /**
     * Stores the current position in the cloud when signed in (blocking, call off the UI thread); kept as a
     * cloud task on failure.
     */
    public void saveBookPage(BookCore core, IBook book, Object data) {
        if (book == null || book.getBookNetId() <= 0 || !LoginHelper.isLoggedIn()) {
            return;
        }
        int[] pos = currentPosition(core, book);
        CloudTask task = new CloudTask(book.getBookNetId(), pos[0], pos[1]);
        // The new position is queued behind any older ones that failed, so positions go out in
        // order.
        synchronized (cloudTasks) {
            cloudTasks.add(task);
        }
        // Marks the position as known, so showBookPage will not offer it back and recordPosition
        // will not queue it again.
        offered = task.bookId + ":" + task.chapter + ":" + task.offset;
        while (true) {
            CloudTask t;
            synchronized (cloudTasks) {
                if (cloudTasks.isEmpty()) {
                    return;
                }
                // The head is read under the lock but sent outside it, so the network call holds
                // no lock; a task is removed only after its request returns without an exception.
                t = cloudTasks.getFirst();
            }
            try {
                ReaderProtocolTask.request(ContentUrlBuilder.buildCloudProgressUrl(String.valueOf(t.bookId)),
                        "bid=" + t.bookId + "&chapter=" + t.chapter + "&offset=" + t.offset + "&type=" + type);
            } catch (Exception e) {
                // The first failure ends the drain; this task and the later ones stay queued for
                // the next save.
                return;
            }
            synchronized (cloudTasks) {
                cloudTasks.remove(t);
            }
        }
    }

    /** The oldest position not yet in the cloud, null when all are stored. */
    public Object getFirstCloudTask() {
        // The shown position is queued first, so it is included when it was neither stored nor
        // offered.
        recordPosition();
        synchronized (cloudTasks) {
            return cloudTasks.isEmpty() ? null : cloudTasks.getFirst();
        }
    }

    /** {chapter, offset in chapter} of a position: online books by the current chapter, local books by chapter marks. */
    public int[] getChapterPageRange(BookCore core, IBook book, long pos, boolean nextFile) {
        // Online books take the chapter from the core's current point (1 when there is none) and
        // pass pos through as the offset.
        if (book != null && book.getReadType() == 1) {
            ChapterPoint p = core == null ? null : core.getCurrentPoint();
            int chapter = p == null ? 1 : p.getChapterIndex();
            // nextFile asks for the start of the following chapter.
            return new int[]{nextFile ? chapter + 1 : chapter, nextFile ? 0 : (int) pos};
        }
        Mark[] marks = chapterMarks;
        if (marks == null || marks.length == 0) {
            // Without marks the whole book counts as chapter 1.
            return new int[]{1, (int) pos};
        }
        int i = 0;
        // Linear scan for the last mark starting at or before pos; for example, with starts 0,
        // 1000 and 2500, pos 1200 stops at i = 1 and gives {2, 200}.
        while (i + 1 < marks.length && marks[i + 1].getStartPoint() <= pos) {
            i++;
        }
        // In the last chapter there is no next mark, so nextFile falls through to the position
        // inside that chapter.
        if (nextFile && i + 1 < marks.length) {
            return new int[]{i + 2, 0};
        }
        return new int[]{i + 1, (int) (pos - marks[i].getStartPoint())};
    }

    /** The position of an offset in a chapter (the inverse of getChapterPageRange for local books). */
    public long getPageOffset(BookCore core, IBook book, int chapter, int offset) {
        Mark[] marks = chapterMarks;
        // Online books, missing marks, or a chapter outside 1..marks.length give back the offset
        // unchanged.
        if (book != null && book.getReadType() == 1 || marks == null || chapter < 1 || chapter > marks.length) {
            return offset;
        }
        // Chapters are 1-based: with the marks above, chapter 2 at offset 200 gives 1000 + 200 =
        // 1200.
        return marks[chapter - 1].getStartPoint() + offset;
    }

    /**
     * The position of the book shown (signed in) that differs from the one last stored or offered becomes a
     * cloud task and the user's cloud record (CloudBookDbHandle), which the reader commits on leaving.
     */
    private void recordPosition() {
        IBook book = shownBook;
        if (book == null || !LoginHelper.isLoggedIn()) {
            return;
        }
        int[] pos = currentPosition(shownCore, book);
        String key = book.getBookNetId() + ":" + pos[0] + ":" + pos[1];
        // A position already stored or offered is not queued twice.
        if (key.equals(offered)) {
            return;
        }
        offered = key;
        synchronized (cloudTasks) {
            cloudTasks.add(new CloudTask(book.getBookNetId(), pos[0], pos[1]));
        }
        CloudBook record = new CloudBook(book.getBookNetId(), pos[0], pos[1], System.currentTimeMillis());
        record.setBookType(type);
        CloudBookDbHandle.getInstance().saveCloudBook(AppConfig.ReaderSetting.getUserKey(context), record);
    }

    private int[] currentPosition(BookCore core, IBook book) {
        ChapterPoint p = core == null ? null : core.getCurrentPoint();
        if (p == null) {
            // With no current point the position reads as chapter 0, offset 0.
            return new int[]{0, 0};
        }
        if (book.getReadType() == 1) {
            return new int[]{p.getChapterIndex(), (int) p.getOffset()};
        }
        return getChapterPageRange(core, book, p.getOffset(), false);
    }
}
