package com.qq.reader.cservice.download.book;

import android.util.Log;

import com.qq.reader.common.db.handle.BookmarkDbHelper;
import com.qq.reader.common.db.handle.DbHandle;
import com.qq.reader.common.download.task.TaskStateInfo;
import com.qq.reader.common.download.task.TaskStateListener;
import com.qq.reader.common.download.task.state.TaskStateEnum;
import com.qq.reader.framework.mark.LocalMark;
import com.qq.reader.framework.mark.Mark;
import com.qq.reader.readengine.model.BookTypeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs whole-book downloads over HTTP on its own threads (manager 1001 of DownloadTaskManager). Each state change
 * goes to the listeners registered for the new state. A finished file is bound to the book's shelf mark.
 */
public class BookDownloadManager {

    private static final String TAG = "BookDownload";
    private static BookDownloadManager instance;

    /**
     * Guarded by this manager's monitor. The listeners map has its own lock, so notification never
     * needs the manager lock.
     */
    private final Map<Long, DownloadBookTask> tasks = new HashMap<Long, DownloadBookTask>();
    private final Map<TaskStateEnum, List<TaskStateListener>> listeners =
            new EnumMap<TaskStateEnum, List<TaskStateListener>>(TaskStateEnum.class);
    /**
     * At most two downloads transfer at once; further scheduled tasks wait in the executor queue
     * in the Prepared state.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * A per-thread flag, set while DbHandle.queryTask runs. A nested getTask on the same thread
     * sees it and returns null instead of recursing.
     */
    private final ThreadLocal<Boolean> inLookup = new ThreadLocal<Boolean>();

    public static synchronized BookDownloadManager getInstance() {
        if (instance == null) {
            instance = new BookDownloadManager();
        }
        return instance;
    }

    public void registerListener(TaskStateEnum[] states, TaskStateListener l) {
        synchronized (listeners) {
            for (TaskStateEnum s : states) {
                List<TaskStateListener> list = listeners.get(s);
                if (list == null) {
                    list = new ArrayList<TaskStateListener>();
                    listeners.put(s, list);
                }
                // A listener registered twice for a state is kept once, so it is told once per
                // change.
                if (!list.contains(l)) {
                    list.add(l);
                }
            }
        }
    }

    public void unregisterTaskListener(TaskStateEnum[] states, TaskStateListener l) {
        synchronized (listeners) {
            for (TaskStateEnum s : states) {
                List<TaskStateListener> list = listeners.get(s);
                if (list != null) {
                    list.remove(l);
                }
            }
        }
    }

    /** The task of this book: the live one, else the one stored by an earlier run (taken over); null = none. */
    public DownloadBookTask getTask(long bookId) {
        synchronized (this) {
            DownloadBookTask task = tasks.get(bookId);
            if (task != null) {
                return task;
            }
        }
        // DbHandle.queryTask asks this manager first: do not ask back from inside that call
        if (Boolean.TRUE.equals(inLookup.get())) {
            return null;
        }
        DownloadBookTask stored;
        inLookup.set(Boolean.TRUE);
        try {
            // The database is read without the manager lock, so other threads can use the manager
            // meanwhile. The finally clears the flag even if queryTask throws.
            stored = DbHandle.getInstance().queryTask(bookId);
        } finally {
            inLookup.set(Boolean.FALSE);
        }
        if (stored == null) {
            return null;
        }
        synchronized (this) {
            // Another thread may have added a task for this book while the database was read. If
            // so, that task wins and the stored copy is dropped, so each book keeps a single task
            // object.
            DownloadBookTask task = tasks.get(bookId);
            if (task == null) {
                tasks.put(bookId, stored);
                task = stored;
            }
            return task;
        }
    }

    /** Adds a task and starts it; a task already running for the book is kept instead. Returns the task in charge. */
    public DownloadBookTask addTask(DownloadBookTask task) {
        synchronized (this) {
            DownloadBookTask old = tasks.get(task.getId());
            // Only a Prepared or Started task blocks the new one; a paused, failed or finished
            // task is replaced. For a task never run in this process, getState derives the state
            // from the files on disk.
            if (old != null && (old.getState() == TaskStateEnum.Prepared || old.getState() == TaskStateEnum.Started)) {
                return old;
            }
            tasks.put(task.getId(), task);
        }
        // Saved outside the lock and before scheduling, so the database has the task even if the
        // download then fails.
        DbHandle.getInstance().saveTask(task.id, task.name, task.author, task.downloadUrl, task.coverUrl,
                task.chapterCount, task.format, task.encryptType, task.getFilePath());
        // false means a fresh add never continues an old .part file: download deletes it and
        // fetches from byte 0.
        schedule(task, false);
        return task;
    }

    /** Continues a paused or failed download. */
    public void resume(DownloadBookTask task) {
        adopt(task);
        // true keeps the .part file, so download asks only for the remaining bytes with a Range
        // header.
        schedule(task, true);
    }

    /** Downloads again from the start (file gone or damaged). */
    public void restart(DownloadBookTask task) {
        adopt(task);
        schedule(task, false);
    }

    /** Downloads again a task the server had stopped. */
    public void reDownload(DownloadBookTask task) {
        restart(task);
    }

    private synchronized void adopt(DownloadBookTask task) {
        // Makes this object the registered task for its id, so later getTask calls return the task
        // actually being run.
        if (tasks.get(task.getId()) != task) {
            tasks.put(task.getId(), task);
        }
    }

    private void schedule(final DownloadBookTask task, final boolean keepPart) {
        // The check and the switch to Prepared happen together under the task's lock, and only a
        // task that is already Started is skipped.
        synchronized (task) {
            if (task.getState() == TaskStateEnum.Started) {
                return;
            }
            setState(task, TaskStateEnum.Prepared);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(task, keepPart);
            }
        });
    }

    private void setState(DownloadBookTask task, TaskStateEnum state) {
        // The old state is captured before the change so that TaskStateInfo carries both the old
        // and the new state.
        TaskStateEnum old = task.getState();
        task.setState(state);
        List<TaskStateListener> copy;
        synchronized (listeners) {
            List<TaskStateListener> list = listeners.get(state);
            // Listeners are copied under the lock and called outside it, so a listener may
            // register or unregister from inside its callback.
            copy = list == null ? new ArrayList<TaskStateListener>() : new ArrayList<TaskStateListener>(list);
        }
        TaskStateInfo info = new TaskStateInfo(task, old, state);
        for (TaskStateListener l : copy) {
            try {
                l.onTaskStateChanged(info);
            } catch (RuntimeException e) {
                Log.e(TAG, "state listener failed", e);
            }
        }
    }

    private void download(DownloadBookTask task, boolean keepPart) {
        File target = new File(task.getFilePath());
        File part = new File(target.getPath() + ".part");
        HttpURLConnection conn = null;
        try {
            File dir = target.getParentFile();
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            // Resuming keeps the bytes already written. For example, keepPart with a 40,000-byte
            // .part gives have=40000 and a "bytes=40000-" request. Otherwise have is 0 and any
            // stale .part file is deleted.
            long have = keepPart && part.exists() ? part.length() : 0L;
            if (have == 0L) {
                part.delete();
            }
            conn = (HttpURLConnection) new URL(task.getDownloadUrl()).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            if (have > 0) {
                conn.setRequestProperty("Range", "bytes=" + have + "-");
            }
            int status = conn.getResponseCode();
            // A 200 reply carries the whole file, so have is reset and the .part file is opened
            // without append and overwritten. A 206 reply continues after have, and any other
            // status fails.
            if (status == HttpURLConnection.HTTP_OK) {
                have = 0L;
            } else if (status != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + status + " for " + task.getDownloadUrl());
            }
            long length = conn.getContentLength();
            // Content-Length counts only the remaining bytes, so the total is have plus it:
            // have=40000 and a length of 60000 give a size of 100000. With no length the size is
            // -1 and the progress stays 0.
            task.setSize(length >= 0 ? have + length : -1L);
            task.setCurrentSize(have);
            // Started is entered only once the response is accepted; schedule relies on this state
            // to refuse a second run.
            setState(task, TaskStateEnum.Started);
            InputStream in = conn.getInputStream();
            FileOutputStream out = new FileOutputStream(part, have > 0);
            try {
                byte[] buf = new byte[16384];
                int n;
                int lastPercent = -1;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    task.setCurrentSize(task.getCurrentSize() + n);
                    int percent = task.getProgress();
                    // Listeners hear Started again only when the whole-number percent changes, not
                    // for every 16 KB block. With an unknown size the percent stays 0, so only the
                    // first block notifies.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        setState(task, TaskStateEnum.Started);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // With no Content-Length, the bytes received are taken as the full size, so the
            // cut-off check below cannot fail.
            if (task.getSize() < 0) {
                task.setSize(task.getCurrentSize());
            }
            // A stream that ended early leaves the .part file in place and the task Failed; resume
            // can continue from there.
            if (task.getCurrentSize() < task.getSize()) {
                throw new IOException("download cut off at " + task.getCurrentSize() + " of " + task.getSize());
            }
            if (target.exists()) {
                target.delete();
            }
            if (!part.renameTo(target)) {
                throw new IOException("cannot move " + part + " to " + target);
            }
            // The shelf mark is bound before the Installing and InstallCompleted notifications, so
            // listeners for those states find the mark already pointing at the file.
            bindToShelf(task, target);
            setState(task, TaskStateEnum.Installing);
            setState(task, TaskStateEnum.InstallCompleted);
        } catch (Exception e) {
            Log.w(TAG, "download of book " + task.getId() + " failed: " + e);
            setState(task, TaskStateEnum.Failed);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** The book's shelf mark now stands for the downloaded file (its id becomes the file path, its format the file's). */
    private void bindToShelf(DownloadBookTask task, File file) {
        String path = file.getAbsolutePath();
        BookmarkDbHelper marks = BookmarkDbHelper.getInstance();
        // The mark is looked up by the book id as a string.
        Mark mark = marks.getMark(String.valueOf(task.getId()), true);
        if (mark == null) {
            // A new LocalMark is built from the task's name, the path and the file length, then
            // given the book id, author, cover and the format derived from the path.
            mark = new LocalMark(task.name, path, file.length(), 0, false);
            mark.setBookId(task.getId());
            mark.setAuthor(task.author);
            mark.setCoverUrl(task.coverUrl);
            mark.setEncoding(BookTypeUtils.getBookFormat(path));
            marks.saveMark(mark, false);
        } else if (!path.equals(mark.getId())) {
            String oldId = mark.getId();
            mark.setId(path);
            mark.setFileLength(file.length());
            mark.setEncoding(BookTypeUtils.getBookFormat(path));
            marks.saveMark(mark, false);
            marks.deleteByPath(oldId, true);
        }
        // Runs in every case, including when the mark already pointed at this path.
        marks.updateBookPath(task.getId(), path);
    }
}
