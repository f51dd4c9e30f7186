/*
 * Shared page state for one ReaderPageSwither: a listener list for page events, a layout-ready
 * flag, and the style key the pages were last drawn with. needsRedraw compares that key with
 * owner.styleKey(), and markDrawn catches it up.
 */
package com.qq.reader.module.readpage;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** Page context of the switcher: event listeners, layout readiness and style state. */
public class PageContext {
    private final ReaderPageSwither owner;
    private final List<PageEventListener> listeners = new ArrayList<PageEventListener>();
    private boolean layoutReady;
    /**
     * Empty until markDrawn runs, so needsRedraw is true before the first draw, since the owner's
     * key always contains separators.
     */
    private String style = "";

    PageContext(ReaderPageSwither owner) {
        this.owner = owner;
    }

    public void addEventListener(PageEventListener l) {
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    /** Hands an event to the listeners; true when one consumed it. */
    public boolean dispatchEvent(int eventId, Bundle data) {
        boolean consumed = false;
        // A copy is iterated so a listener can register others while being called; every listener
        // gets the event even after one consumed it, and null data becomes an empty Bundle.
        for (PageEventListener l : new ArrayList<PageEventListener>(listeners)) {
            consumed |= l.onEvent(eventId, data == null ? new Bundle() : data);
        }
        return consumed;
    }

    /** True when the typography settings differ from the ones the pages were laid out with. */
    public boolean needsRedraw() {
        return !style.equals(owner.styleKey());
    }

    void markDrawn() {
        style = owner.styleKey();
    }

    public void refreshStyle() {
        owner.getTopPage().refreshStyle();
        markDrawn();
    }

    public void resetLayout() {
        layoutReady = false;
    }

    void setLayoutReady(boolean ready) {
        layoutReady = ready;
    }

    public boolean isLayoutReady() {
        return layoutReady;
    }
}
