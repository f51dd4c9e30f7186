/*
 * Holds the names of a UMD book and fills them from the file header when the caller had none.
 */
package com.qq.reader.readengine.model;

/**
 * A .umd book; its text, title, author and chapters come from the file (UmdBookParser).
 */
public class BookUmd extends IBook {

    public BookUmd(String name, String path, String author) {
        this.bookName = name;
        this.bookPath = path;
        this.author = author;
        // 100 equals BookTypeUtils.FORMAT_UMD, the code getBookFormat returns for .umd files.
        this.encoding = 100;
    }

    /** Title and author read from the file header replace missing ones. */
    public void setInfo(String title, String author) {
        if ((bookName == null || bookName.length() == 0) && title != null) {
            bookName = title;
        }
        // A non-empty header author also replaces the placeholder value this check compares
        // against.
        if ((this.author == null || this.author.length() == 0 || "匿名".equals(this.author)) && author != null
                && author.length() > 0) {
            this.author = author;
        }
    }
}
