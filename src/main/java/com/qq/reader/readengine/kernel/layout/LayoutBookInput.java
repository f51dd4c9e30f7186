package com.qq.reader.readengine.kernel.layout;

/**
 * Marks a book input laid out from a typeset (EPUB) document; the font panel then prepares layout mode.
 */
public interface LayoutBookInput {
}
