/*
 * Carries one purchase's outcome from BuyTask to its listener. It starts as a network error and is
 * then either filled by parse from the server reply or overwritten by setError. Success is judged
 * only by the error code being 0. The state is fixed at construction from the task's buy type.
 */
package com.qq.reader.cservice.buy.callback;

import org.json.JSONObject;

/**
 * The billing server's answer to a purchase: code 0 = bought; error -2 = sign-in expired, -6 = balance too low.
 * State 1 = a chapter purchase that the pay page waits for; 0 = a book purchase that the buy progress dialog waits for.
 */
public class BuyResult {

    public static final int STATE_OK = 1;
    public static final int STATE_FAILED = 0;
    public static final int ERROR_AUTH = -2;
    public static final int ERROR_BALANCE = -6;
    public static final int ERROR_NETWORK = -10;

    private final String bookId;
    private int state;
    /**
     * Starts as ERROR_NETWORK, so a result that is never parsed or set counts as failed.
     */
    private int errorCode = ERROR_NETWORK;
    private String message = "";
    private int buyType;

    public BuyResult(String bookId, int buyType) {
        this.bookId = bookId;
        this.buyType = buyType;
        state = buyType == 1 ? STATE_OK : STATE_FAILED;
    }

    /** Fills the result from the server's JSON {code (0 = bought), msg, buytype}. */
    public void parse(JSONObject o) {
        errorCode = o.optInt("code", ERROR_NETWORK);
        message = o.optString("msg", "");
        // The server's "buytype" replaces the task's value when present. The state is not
        // recomputed from it.
        buyType = o.optInt("buytype", buyType);
    }

    public void setError(int code, String msg) {
        errorCode = code;
        message = msg == null ? "" : msg;
    }

    public String getBookId() {
        return bookId;
    }

    public int getState() {
        return state;
    }

    public boolean isSucceeded() {
        return errorCode == 0;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public int getBuyType() {
        return buyType;
    }
}
