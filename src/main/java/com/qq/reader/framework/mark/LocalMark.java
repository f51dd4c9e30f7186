/*
 * Shelf mark whose id is the file's path, recording the file length, book type and last-read flag.
 */
package com.qq.reader.framework.mark;

/**
 * Shelf mark of a book file on this device.
 */
public class LocalMark extends Mark {

    public LocalMark(String bookName, String path, long length, int type, boolean lastRead) {
        super(path, bookName);
        this.fileLength = length;
        this.type = type;
        this.lastRead = lastRead;
    }
}
