/*
 * Adds positioning to a parser whose whole text is in memory; both methods refuse until the text
 * is ready.
 */
package com.qq.reader.readengine.fileparse;

import com.qq.reader.readengine.kernel.ChapterPoint;

/**
 * A book input whose whole text is read from a local file.
 */
public abstract class LocalBookParser extends BookParser {

    /** Positions at the point; false when the text is not read or the point lies beyond it. */
    public boolean seekTo(ChapterPoint point, boolean forward) {
        if (!ready) {
            return false;
        }
        long off = point.getOffset();
        int len = text.length();
        // Forward reading may stand at the very end, while backward reading at or past the end
        // starts at the last char: length 500 and offset 500 give 499.
        if (off < 0 || (forward && off > len)) {
            return false;
        }
        this.forward = forward;
        setPosition(!forward && off >= len ? Math.max(0, len - 1) : off);
        return true;
    }

    public boolean openFromStart() {
        if (!ready) {
            return false;
        }
        forward = true;
        setPosition(0);
        return true;
    }
}
