/*
 * Immutable pair that MarkComparator uses to find the open book: it matches by bookId when that is
 * positive, otherwise by the id string.
 */
package com.qq.reader.module.bookshelf;

/**
 * The book that is open (or was last opened): its mark id (path or net id) and net book id.
 */
public class BookRecord {
    private final String id;
    private final long bookId;

    public BookRecord(String id, long bookId) {
        this.id = id;
        this.bookId = bookId;
    }

    public String getId() {
        return id;
    }

    public long getBookId() {
        return bookId;
    }
}
