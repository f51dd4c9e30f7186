package com.qq.reader.readengine.kernel;

/**
 * The pages around the current one; _left/_right are the two halves in double-page mode.
 */
public enum PageIndex {
    current, previous, next, current_left, current_right, previous_left, previous_right, next_left, next_right
}
