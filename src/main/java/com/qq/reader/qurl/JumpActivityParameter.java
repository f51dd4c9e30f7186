/*
 * Holds start options read by QurlDispatcher; setFlags returns this so calls can be chained.
 */
package com.qq.reader.qurl;

/**
 * Options for starting a page from a jump: request code (-1 = no result wanted) and intent flags.
 */
public class JumpActivityParameter {

    /**
     * The default of -1 makes the dispatcher use a plain start instead of a start for result.
     */
    private int requestCode = -1;
    private int flags;

    public int getRequestCode() {
        return requestCode;
    }

    public int getFlags() {
        return flags;
    }

    public JumpActivityParameter setFlags(int flags) {
        this.flags = flags;
        return this;
    }
}
