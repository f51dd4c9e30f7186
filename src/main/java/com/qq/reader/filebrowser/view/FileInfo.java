/*
 * Wraps one file found by the file browser with an import state that only the constructor or
 * setState() sets; nothing here checks the shelf. It formats the file's size, date and extension
 * for display.
 */
package com.qq.reader.filebrowser.view;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One book file of the file browser and whether it is already on the shelf.
 */
public class FileInfo {
    public static final int STATE_NEW = 0;
    public static final int STATE_IMPORTED = 2;

    private final File file;
    private int state;

    public FileInfo(File file, int state) {
        this.file = file;
        this.state = state;
    }

    public File getFile() {
        return file;
    }

    /** 2 or 4: already imported. */
    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getName() {
        return file.getName();
    }

    /** Size and date, e.g. "12.5KB  2024-01-31". */
    public String getTip() {
        // File.length() gives 0 for a missing file, so that file shows "0B" and the epoch date.
        // Examples: 1023 gives "1023B", 12800/1024 gives "12.5KB", 1048576 gives "1.0MB";
        // Locale.ROOT keeps the decimal point a dot.
        long len = file.length();
        String size = len < 1024 ? len + "B"
                : len < 1024 * 1024 ? String.format(Locale.ROOT, "%.1fKB", len / 1024f)
                : String.format(Locale.ROOT, "%.1fMB", len / (1024f * 1024f));
        // The date is formatted in the device's default time zone.
        return size + "  " + new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(file.lastModified()));
    }

    /** The extension in capitals, null when the name has none. */
    public String getTypeText() {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Because dot must be above 0, ".txt" gives null. "a.txt" gives "TXT", and "a." gives an
        // empty string, not null.
        return dot > 0 ? name.substring(dot + 1).toUpperCase(Locale.ROOT) : null;
    }
}
