/*
 * Queues a whole-book download. If the bookmark store has no mark for the task's id, it first
 * saves a DownloadMark with the task's name, author, URL and cover, and flags typeset files. It
 * then adds the task to the manager and, when asked, shows a toast on the UI thread saying whether
 * the download started or is already running.
 */
package com.qq.reader.common.web.js;

import android.app.Activity;
import android.widget.Toast;

import com.qq.reader.common.db.handle.BookmarkDbHelper;
import com.qq.reader.cservice.download.book.BookDownloadManager;
import com.qq.reader.cservice.download.book.DownloadBookTask;
import com.qq.reader.framework.mark.DownloadMark;
import com.qq.reader.readengine.model.BookTypeUtils;

/**
 * Starts a whole-book download (from the book store pages or the reader): puts the book on the shelf as a
 * download mark when it is not there yet and hands the task to the download manager.
 */
public class JSDownLoad {

    /** showTip: tell the user the download started. */
    public static void downLoadBook(DownloadBookTask task, BookDownloadManager manager, final Activity activity,
                                    boolean showTip) {
        // A null task or manager does nothing, not even a toast.
        if (task == null || manager == null) {
            return;
        }
        String id = String.valueOf(task.getId());
        BookmarkDbHelper marks = BookmarkDbHelper.getInstance();
        // The lookup uses the string form of the task id. An existing mark is left untouched and
        // no new one is saved.
        if (marks.getMark(id, true) == null) {
            DownloadMark mark = new DownloadMark(task.getId(), task.getBookName(), task.getAuthor(), task.getDownloadUrl());
            mark.setCoverUrl(task.getCoverUrl());
            if (BookTypeUtils.isHardCover(task.getFilePath())) {
                // a typeset file: the reader opens the mark by its download state until the file is there
                mark.setEncoding(BookTypeUtils.FORMAT_TYPESET);
            }
            marks.saveMark(mark, false);
        }
        // When addTask returns anything other than the given task, the download counts as already
        // running, which selects the "already downloading" text over "download started".
        final boolean running = manager.addTask(task) != task;
        if (showTip && activity != null) {
            // The toast is posted to the main thread, so this method can be called from another
            // thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, running ? "该书正在下载中" : "开始下载全书", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
