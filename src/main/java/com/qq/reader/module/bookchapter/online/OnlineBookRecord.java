/*
 * Mutable holder keyed by a fixed net id, carrying a permission state and a next-check time; both
 * start at 0 and are stored exactly as given to the setters.
 */
package com.qq.reader.module.bookchapter.online;

/** The stored reading permission of an online book: its state and when to check it again. */
public class OnlineBookRecord {

    private final String netId;
    private int state;
    private long nextCheckTime;

    public OnlineBookRecord(String netId) {
        this.netId = netId;
    }

    public String getNetId() {
        return netId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getNextCheckTime() {
        return nextCheckTime;
    }

    public void setNextCheckTime(long time) {
        nextCheckTime = time;
    }
}
