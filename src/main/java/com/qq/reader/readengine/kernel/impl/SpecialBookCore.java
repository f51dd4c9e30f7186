/*
 * Sets up the book core for double-page reading by reporting the double page mode; everything else
 * comes from BookCore.
 */
package com.qq.reader.readengine.kernel.impl;

import com.qq.reader.readengine.kernel.BookCore;

/**
 * Book core of the double-page (special) reader page: left and right pages are both text pages.
 */
public class SpecialBookCore extends BookCore {

    @Override
    public int getPageMode() {
        return PAGE_MODE_DOUBLE;
    }
}
