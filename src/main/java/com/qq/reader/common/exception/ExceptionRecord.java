/*
 * Describes one error report as six fields set through chained setters and rendered as a single
 * line by toString for ExceptionReporter.
 */
package com.qq.reader.common.exception;

/**
 * One error report: what failed, when, where (zone), for whom, with details.
 */
public class ExceptionRecord {

    private String message;
    private long time;
    private String zone;
    private String user;
    private String detail;
    private String remark;

    /**
     * Each setter returns this, so a record can be built in one expression, e.g. new
     * ExceptionRecord().setZone(z).setMessage(m).
     */
    public ExceptionRecord setMessage(String message) {
        this.message = message;
        return this;
    }

    public ExceptionRecord setTime(long time) {
        this.time = time;
        return this;
    }

    public ExceptionRecord setZone(String zone) {
        this.zone = zone;
        return this;
    }

    public ExceptionRecord setUser(String user) {
        this.user = user;
        return this;
    }

    public ExceptionRecord setDetail(String detail) {
        this.detail = detail;
        return this;
    }

    public ExceptionRecord setRemark(String remark) {
        this.remark = remark;
        return this;
    }

    @Override
    public String toString() {
        // Unset text fields print as "null" and an unset time as 0.
        return "zone=" + zone + " time=" + time + " user=" + user + " message=" + message + " detail=" + detail + " remark=" + remark;
    }
}
