package com.qq.reader.cservice.buy.callback;

import org.json.JSONObject;

/**
 * The billing server's answer to a purchase: state 1 = bought; error -2 = sign-in expired, -6 = balance too low.
 */
public class BuyResult {

    public static final int STATE_OK = 1;
    public static final int STATE_FAILED = 0;
    public static final int ERROR_AUTH = -2;
    public static final int ERROR_BALANCE = -6;
    public static final int ERROR_NETWORK = -10;

    private final String bookId;
    private int state;
    private int errorCode;
    private String message = "";
    private int buyType;

    public BuyResult(String bookId, int buyType) {
        this.bookId = bookId;
        this.buyType = buyType;
    }

    /** Fills the result from the server's JSON {code (0 = bought), msg, buytype}. */
    public void parse(JSONObject o) {
        errorCode = o.optInt("code", ERROR_NETWORK);
        message = o.optString("msg", "");
        buyType = o.optInt("buytype", buyType);
        state = errorCode == 0 ? STATE_OK : STATE_FAILED;
    }

    public void setError(int code, String msg) {
        state = STATE_FAILED;
        errorCode = code;
        message = msg == null ? "" : msg;
    }

    public String getBookId() {
        return bookId;
    }

    public int getState() {
        return state;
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
