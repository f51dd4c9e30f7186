/*
 * Presents voucher data held by VoucherManager. attachVoucherTip appends a count tip to a balance
 * TextView and makes the view clickable. A tap runs the caller's listener and then opens
 * showVoucherDialog on the shared instance with the same list. The dialog text is built fresh on
 * each call, one line per voucher.
 */
package com.qq.reader.common.charge.voucher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.qq.reader.common.charge.voucher.manager.VoucherManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Shows the user's vouchers: a tip beside the balance text and a dialog listing them.
 */
public class VoucherHelper {

    private static final String TIP = "  书券";
    private static final VoucherHelper INSTANCE = new VoucherHelper();

    public static VoucherHelper getInstance() {
        return INSTANCE;
    }

    public void showVoucherDialog(Activity activity, DialogInterface.OnDismissListener onDismiss,
                                  List<VoucherManager.Voucher> vouchers) {
        // A missing or finishing activity can no longer host a dialog, so nothing is shown and
        // onDismiss never fires.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        if (vouchers == null || vouchers.isEmpty()) {
            sb.append("暂无可用书券");
        } else {
            for (VoucherManager.Voucher v : vouchers) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(v.name).append("  ").append(v.amount).append("书币");
                // An endTime of 0 or less, which parse gives a voucher without "endtime", shows no
                // expiry date.
                if (v.endTime > 0) {
                    sb.append("  ").append(fmt.format(new Date(v.endTime))).append("到期");
                }
            }
        }
        // The OK button has no listener; it only closes the dialog, which then calls onDismiss.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("我的书券").setMessage(sb.toString())
                .setPositiveButton(android.R.string.ok, null).create();
        dialog.setOnDismissListener(onDismiss);
        dialog.show();
    }

    /** Adds "书券 n张" after the balance text; a tap opens the voucher list. */
    public static void attachVoucherTip(final Activity activity, TextView balanceView, final View.OnClickListener onClick,
                                        final DialogInterface.OnDismissListener onDismiss,
                                        final List<VoucherManager.Voucher> vouchers) {
        if (balanceView == null || vouchers == null || vouchers.isEmpty()) {
            return;
        }
        String text = balanceView.getText().toString();
        // Cuts off an earlier tip so that repeated calls replace the count instead of stacking it:
        // "余额：10书币  书券2张" is cut back to "余额：10书币" before the new count is added.
        int old = text.indexOf(TIP);
        if (old >= 0) {
            text = text.substring(0, old);
        }
        balanceView.setText(text + TIP + vouchers.size() + "张");
        balanceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClick != null) {
                    onClick.onClick(v);
                }
                getInstance().showVoucherDialog(activity, onDismiss, vouchers);
            }
        });
    }
}
