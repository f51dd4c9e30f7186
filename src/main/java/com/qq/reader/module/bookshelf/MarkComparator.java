/*
 * Holds two shared Comparator constants for sorting Mark lists. Sorting with BY_DEFAULT and then
 * with a stable sort using BY_CURRENT_BOOK puts the open book first and keeps recency order for
 * the rest.
 */
package com.qq.reader.module.bookshelf;

import com.qq.reader.common.db.handle.DatabaseHandler;
import com.qq.reader.framework.mark.Mark;

import java.util.Comparator;

/**
 * Shelf orders. BY_DEFAULT: the most recently read or operated book first. BY_CURRENT_BOOK: the
 * open book first, every other pair equal (so a stable sort keeps the default order).
 */
public class MarkComparator {

    public static final Comparator<Mark> BY_DEFAULT = new Comparator<Mark>() {
        @Override
        public int compare(Mark a, Mark b) {
            // The later of the read and operate times counts, e.g. read 100 and operate 300 gives
            // 300, which sorts before a book at 200.
            long ta = Math.max(a.getReadTime(), a.getOperateTime());
            long tb = Math.max(b.getReadTime(), b.getOperateTime());
            // The explicit comparisons avoid casting a long difference to int, which could
            // overflow and flip the sign.
            return ta == tb ? 0 : (ta > tb ? -1 : 1);
        }
    };

    public static final Comparator<Mark> BY_CURRENT_BOOK = new Comparator<Mark>() {
        @Override
        public int compare(Mark a, Mark b) {
            // The current book is fetched again for every comparison, and when there is none every
            // pair compares equal.
            BookRecord current = DatabaseHandler.getInstance().getCurrentBook();
            if (current == null) {
                return 0;
            }
            boolean ca = isCurrent(a, current);
            boolean cb = isCurrent(b, current);
            return ca == cb ? 0 : (ca ? -1 : 1);
        }
    };

    static boolean isCurrent(Mark mark, BookRecord current) {
        // A positive net id is matched first; otherwise the id strings are compared, so a book
        // whose bookId is 0 matches only by id.
        if (current.getBookId() > 0 && current.getBookId() == mark.getBookId()) {
            return true;
        }
        return current.getId() != null && current.getId().equals(mark.getId());
    }
}
