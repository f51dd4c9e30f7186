/*
 * Fills the common book fields for an EPUB file. The file name serves as the name until setInfo
 * supplies a title, and the encoding is set to the fixed value 101.
 */
package format.epub.common.book;

import com.qq.reader.readengine.model.IBook;

/**
 * An .epub book (also the encrypted .teb/.qteb/.trial store formats, which are not decoded here).
 */
public class BookEPub extends IBook {

    public BookEPub(String path, long bookId) {
        this.bookPath = path;
        this.bookNetId = bookId;
        // Keeps only the part after the last slash, so a path ending in /books/a.epub gives
        // a.epub; a path with no slash is used whole because lastIndexOf returns -1.
        this.bookName = path.substring(path.lastIndexOf('/') + 1);
        this.encoding = 101;
    }

    /** Title and author from the package file. */
    public void setInfo(String title, String author) {
        // A null or empty value keeps the earlier name or author.
        if (title != null && title.length() > 0) {
            this.bookName = title;
        }
        if (author != null && author.length() > 0) {
            this.author = author;
        }
    }
}
