/*
 * Names the pages around the current one and maps each to a signed page distance, so single-page
 * and double-page spreads share one numbering.
 */
package com.qq.reader.readengine.kernel;

/**
 * The pages around the current one; _left/_right are the two halves in double-page mode.
 */
public enum PageIndex {
    current, previous, next, current_left, current_right, previous_left, previous_right, next_left, next_right;

    /** Distance from the current page (double page: _right is the page after _left). */
    public int offset() {
        // In double-page mode the spreads run previous_left -2, previous_right -1, current_left 0,
        // current_right 1, next_left 2, next_right 3.
        switch (this) {
            case next:
            case current_right:
                return 1;
            case next_left:
                return 2;
            case next_right:
                return 3;
            case previous:
            case previous_right:
                return -1;
            case previous_left:
                return -2;
            default:
                return 0;
        }
    }
}
