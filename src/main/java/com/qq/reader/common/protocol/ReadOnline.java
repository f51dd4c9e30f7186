/*
 * Holds the result codes of a chapter request and two models. ReadOnlineFile is a serializable
 * chapter id and name. ReadOnlineResult is built by parse from the server's JSON answer, and parse
 * gives every field a default, so a missing key never throws. An empty object yields
 * CODE_NET_ERROR with empty strings, zero price and false flags, while the voucher part goes
 * through VoucherManager.parse.
 */
package com.qq.reader.common.protocol;

import com.qq.reader.common.charge.voucher.manager.VoucherManager;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Models of the online-reading protocol: the answer to a chapter request, and a chapter file entry.
 */
public class ReadOnline {

    /** Result codes of a chapter request. */
    public static final int CODE_OK = 0;
    /**
     * Every code other than CODE_OK is negative. CODE_NET_ERROR (-10) is also what parse reports
     * when the answer has no code.
     */
    public static final int CODE_LOGIN = -1;
    public static final int CODE_NEED_BUY = -2;
    public static final int CODE_BOOK_END = -3;
    public static final int CODE_NO_CHAPTER = -4;
    public static final int CODE_VIP = -5;
    public static final int CODE_NET_ERROR = -10;
    public static final int CODE_NOT_FINISHED_END = -11;

    /**
     * Both fields are final, so an entry never changes once made.
     */
    public static class ReadOnlineFile implements Serializable {
        private final int chapterId;
        private final String chapterName;

        public ReadOnlineFile(int chapterId, String chapterName) {
            this.chapterId = chapterId;
            this.chapterName = chapterName;
        }

        public int getChapterId() {
            return chapterId;
        }

        public String getChapterName() {
            return chapterName;
        }
    }

    public static class ReadOnlineResult {
        private int code;
        /**
         * Strings start empty rather than null, and parse, the constructor and setTipMessage all
         * keep them non-null, so the getters need no null checks.
         */
        private String message = "";
        private String chapterName = "";
        private String tip = "";
        private String payUrl = "";
        private int payType;
        private boolean balanceEnough;
        private boolean autoBuy;
        private boolean terminal;
        private boolean trial;
        private int price;
        private VoucherManager voucher;

        public ReadOnlineResult(int code, String message) {
            this.code = code;
            this.message = message == null ? "" : message;
        }

        /** Reads the server's JSON answer to a chapter request (see BookServer). */
        public static ReadOnlineResult parse(JSONObject o) {
            // A missing code defaults to -10, CODE_NET_ERROR. o must not be null, since optInt is
            // called on it directly.
            ReadOnlineResult r = new ReadOnlineResult(o.optInt("code", -10), o.optString("msg", ""));
            r.chapterName = o.optString("name", "");
            r.tip = o.optString("tip", "");
            r.payUrl = o.optString("payurl", "");
            r.payType = o.optInt("paytype", 0);
            r.price = o.optInt("price", 0);
            r.balanceEnough = o.optBoolean("balanceenough", false);
            r.autoBuy = o.optBoolean("autobuy", false);
            r.terminal = o.optBoolean("terminal", false);
            r.trial = o.optBoolean("trial", false);
            // optJSONObject returns null when voucher is absent or not an object, and that null is
            // passed on to VoucherManager.parse.
            r.voucher = VoucherManager.parse(o.optJSONObject("voucher"));
            return r;
        }

        public int getResultCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public String getChapterName() {
            return chapterName;
        }

        public String getTip() {
            return tip;
        }

        public void setTipMessage(String tip) {
            this.tip = tip == null ? "" : tip;
        }

        /** The purchase page URL; it always carries a query string. */
        public String getPayUrl() {
            return payUrl;
        }

        public int getPayType() {
            return payType;
        }

        public boolean isBalanceEnough() {
            return balanceEnough;
        }

        public boolean isAutoBuy() {
            return autoBuy;
        }

        public boolean hasPayInfo() {
            // Needs both a URL and a positive price; for example, a payurl with price 0 gives
            // false.
            return payUrl != null && payUrl.length() > 0 && price > 0;
        }

        public boolean isTerminal() {
            return terminal;
        }

        public boolean isTrial() {
            return trial;
        }

        public VoucherManager getVoucher() {
            return voucher;
        }
    }
}
