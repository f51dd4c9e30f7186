/*
 * Describes one book download and tracks its progress for BookDownloadManager, which alone sets
 * the size, current size and state through package-private setters. The volatile fields let the
 * download thread write progress while other threads read it. The file path is fixed on first use
 * from the book id and a checked format. A task never run in this process infers its state from
 * that file and its .part companion.
 */
package com.qq.reader.cservice.download.book;

import com.qq.reader.ReaderApplication;
import com.qq.reader.appconfig.ContentUrlBuilder;
import com.qq.reader.common.download.task.state.TaskStateEnum;

import java.io.File;

/**
 * One whole-book download: what to fetch, where the file goes and how far it got. Run by BookDownloadManager.
 */
public class DownloadBookTask {

    /**
     * Package-private so that BookDownloadManager can save these values to the database without
     * getters.
     */
    final long id;
    final String name;
    final String author;
    final String downloadUrl;
    final String coverUrl;
    final int chapterCount;
    final String format;
    final int encryptType;
    private String netChannel = "";
    /**
     * null until first read or set; getState then fills it from what is on disk.
     */
    private volatile TaskStateEnum state;
    private volatile long size;
    private volatile long currentSize;
    private volatile boolean onlyDownloadIcon;
    private String filePath;

    /** size: the file length when known, -1 otherwise. */
    public DownloadBookTask(long bookId, String name, String author, String downloadUrl, String coverUrl,
                            int chapterCount, String fileFormat, int encryptType, long size) {
        this.id = bookId;
        this.name = name;
        this.author = author;
        this.downloadUrl = downloadUrl;
        this.coverUrl = coverUrl;
        this.chapterCount = chapterCount;
        this.format = fileFormat;
        this.encryptType = encryptType;
        this.size = size;
    }

    public void setNetChannel(String channel) {
        netChannel = channel == null ? "" : channel;
    }

    public String getNetChannel() {
        return netChannel;
    }

    public long getId() {
        return id;
    }

    public String getBookName() {
        return name;
    }

    public String getAuthor() {
        return author;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    /** The file format the server gave ("txt", "epub", "qteb", "trial" = trial part of a book). */
    public String getBookFormat() {
        return format;
    }

    /** The URL to fetch: the given one (relative ones are taken under the server URL), else the book-file URL. */
    public String getDownloadUrl() {
        if (downloadUrl == null || downloadUrl.length() == 0) {
            return ContentUrlBuilder.buildBookFileUrl(String.valueOf(id));
        }
        if (downloadUrl.startsWith("http://") || downloadUrl.startsWith("https://")) {
            return downloadUrl;
        }
        // For example, "/files/1.txt" becomes the server URL followed by "files/1.txt"; the
        // leading slash is dropped before joining.
        return ContentUrlBuilder.getServerUrl() + (downloadUrl.startsWith("/") ? downloadUrl.substring(1) : downloadUrl);
    }

    public long getSize() {
        return size;
    }

    void setSize(long size) {
        this.size = size;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }

    /** Percent done, 0 while the size is unknown. */
    public int getProgress() {
        // Installing and InstallCompleted report 100 whatever the byte counts say. This reads the
        // field, not getState, so a task whose state is still null falls through to the byte
        // counts.
        if (state == TaskStateEnum.Installing || state == TaskStateEnum.InstallCompleted) {
            return 100;
        }
        // For example, 40,000 of 100,000 bytes gives 40. The long arithmetic keeps currentSize*100
        // from overflowing for large files. A size of 0 or -1 gives 0.
        return size > 0 ? (int) (currentSize * 100 / size) : 0;
    }

    /** A task not run yet in this process (e.g. read back from the database) starts from what is on disk. */
    public TaskStateEnum getState() {
        if (state == null) {
            File file = new File(getFilePath());
            // An existing book file means InstallCompleted, a .part file means Paused, and neither
            // means Prepared. For example, only 12.epub.part on disk gives Paused.
            state = file.exists() ? TaskStateEnum.InstallCompleted
                    : new File(file.getPath() + ".part").exists() ? TaskStateEnum.Paused : TaskStateEnum.Prepared;
        }
        return state;
    }

    void setState(TaskStateEnum state) {
        this.state = state;
    }

    /** The book file: <app files>/books/<book id>.<format>. */
    public synchronized String getFilePath() {
        // Computed once under the instance lock and then cached, so every caller gets the same
        // path.
        if (filePath == null) {
            // The format becomes the extension only if it is 1 to 5 letters or digits and not
            // "trial"; anything else, including null, gives "txt". For book 12, "EPUB" gives
            // books/12.epub and "trial" gives books/12.txt.
            String ext = format != null && format.matches("[A-Za-z0-9]{1,5}") && !"trial".equalsIgnoreCase(format)
                    ? format.toLowerCase() : "txt";
            File dir = new File(ReaderApplication.getApplicationImp().getFilesDir(), "books");
            filePath = new File(dir, id + "." + ext).getAbsolutePath();
        }
        return filePath;
    }

    /** The shelf shows only the download icon (no progress) for this task. */
    public void setIsOnlyDownLoadIcon(boolean onlyIcon) {
        onlyDownloadIcon = onlyIcon;
    }

    public boolean getIsOnlyDownLoadIcon() {
        return onlyDownloadIcon;
    }
}
