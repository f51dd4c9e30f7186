/*
 * Per-page line cache keyed by PageIndex.offset(). get fills a missing entry from
 * BookCore.getPageLines and returns it, while the remove and reset wrappers drop one entry or all
 * of them.
 */
package com.qq.reader.module.readpage;

import com.qq.reader.readengine.kernel.BookCore;
import com.qq.reader.readengine.kernel.PageIndex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Lines of the pages around the top page, fetched from the book core on demand. */
public class PageCache {
    // keyed by the page's distance from the current page, so current and current_left share an entry
    private final Map<Integer, List<String>> pages = new HashMap<Integer, List<String>>();

    /** Lines of a page, null when the core has none. */
    public synchronized List<String> get(BookCore core, PageIndex index) {
        Integer key = index.offset();
        // containsKey is used rather than a null check, so a null result from the core is cached
        // and not fetched again until removed; a null core leaves the entry absent.
        if (!pages.containsKey(key) && core != null) {
            pages.put(key, core.getPageLines(index));
        }
        return pages.get(key);
    }

    public synchronized void remove(PageIndex index) {
        pages.remove(index.offset());
    }

    /**
     * invalidatePage and releasePage both simply drop the one entry, as remove does.
     */
    public void invalidatePage(PageIndex index) {
        remove(index);
    }

    public void releasePage(PageIndex index) {
        remove(index);
    }

    public synchronized void reset() {
        pages.clear();
    }

    public void clear() {
        reset();
    }

    public void refresh() {
        reset();
    }
}
