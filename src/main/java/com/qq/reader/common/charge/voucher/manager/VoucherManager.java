/*
 * Holds one snapshot of the billing answer. parse builds a new instance from the server JSON, and
 * copyFrom moves a snapshot's values into a long-lived instance under its lock. The balance stays
 * -1, and getBalanceText stays empty, until a successful answer has been parsed or copied in.
 */
package com.qq.reader.common.charge.voucher.manager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The user's balance (书币) and vouchers (书券) as the billing server last reported them; balance -1 = not known yet.
 */
public class VoucherManager {

    /** One voucher: name, value in 书币 and expiry time (ms). */
    public static class Voucher {
        public final String name;
        public final int amount;
        public final long endTime;

        public Voucher(String name, int amount, long endTime) {
            this.name = name;
            this.amount = amount;
            this.endTime = endTime;
        }
    }

    public int voucherCount;
    /** Recharge promotion text, empty when there is none. */
    public String activityText = "";
    public List<Voucher> voucherInfo = Collections.emptyList();
    private int balance = -1;

    public VoucherManager() {
    }

    /** Reads the billing answer {code, balance, vouchers:[{name, amount, endtime}], activity}; null when code is not 0. */
    public static VoucherManager parse(JSONObject o) {
        // A missing or non-numeric "code" counts as -1, so only an explicit 0 yields an instance.
        if (o == null || o.optInt("code", -1) != 0) {
            return null;
        }
        VoucherManager m = new VoucherManager();
        m.balance = o.optInt("balance", 0);
        m.activityText = o.optString("activity", "");
        List<Voucher> list = new ArrayList<Voucher>();
        JSONArray arr = o.optJSONArray("vouchers");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject v = arr.optJSONObject(i);
            // Entries that are not JSON objects are skipped, and missing fields default to "", 0
            // and 0.
            if (v != null) {
                list.add(new Voucher(v.optString("name", ""), v.optInt("amount", 0), v.optLong("endtime", 0L)));
            }
        }
        // The list is wrapped read-only, and voucherCount always matches its size after parse.
        m.voucherInfo = Collections.unmodifiableList(list);
        m.voucherCount = list.size();
        return m;
    }

    public synchronized int getBalance() {
        return balance;
    }

    public synchronized String getBalanceText() {
        return balance < 0 ? "" : "余额：" + balance + "书币";
    }

    public synchronized void copyFrom(VoucherManager other) {
        if (other == null || other == this) {
            return;
        }
        // Reads other's balance through its synchronized getter, so other's lock is taken while
        // this one is held. The voucher list reference is shared, not copied.
        balance = other.getBalance();
        voucherCount = other.voucherCount;
        activityText = other.activityText == null ? "" : other.activityText;
        voucherInfo = other.voucherInfo == null ? Collections.<Voucher>emptyList() : other.voucherInfo;
    }
}
