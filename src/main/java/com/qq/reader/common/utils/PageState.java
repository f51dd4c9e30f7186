/*
 * Holds a panel id and a changed flag, set once through the two-argument constructor; the
 * no-argument form leaves 0 and false.
 */
package com.qq.reader.common.utils;

/**
 * The state a settings panel reports when it is dismissed: which panel and whether it changed a setting.
 */
public class PageState {

    private int panel;
    private boolean changed;

    public PageState() {
    }

    public PageState(int panel, boolean changed) {
        this.panel = panel;
        this.changed = changed;
    }
}
