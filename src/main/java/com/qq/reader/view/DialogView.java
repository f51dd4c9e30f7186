/*
 * Dark dialog with a spinner and one line of text, shown for messages or as a loading indicator.
 * showLoading() and closeLoading() keep a loading flag alongside the dialog's own showing state.
 * isLoadingShowing() is true only when both hold. show() is skipped while the owning activity is
 * finishing.
 */
package com.qq.reader.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** Small message dialog with a spinner, also used as a loading indicator. */
public class DialogView extends Dialog {
    private final Activity activity;
    private final TextView text;
    /**
     * Set only by showLoading() and cleared only by closeLoading(). A dismiss or cancel by other
     * means leaves it set, which is why isLoadingShowing() also checks isShowing().
     */
    private boolean loading;

    public DialogView(Activity activity) {
        super(activity);
        this.activity = activity;
        // The title feature must be requested before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 16dp in pixels; at density 2.0 this gives 32px of padding.
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(activity);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setBackgroundColor(0xEE333333);
        root.setPadding(pad, pad, pad, pad);
        root.addView(new ProgressBar(activity));
        text = new TextView(activity);
        text.setTextColor(Color.WHITE);
        text.setPadding(pad, 0, 0, 0);
        root.addView(text);
        setContentView(root);
        // A transparent window background leaves only the root layout's dark fill visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setMessage(String message) {
        text.setText(message);
    }

    @Override
    public void show() {
        // Showing a dialog for an activity that is finishing can fail to attach a window, so the
        // call is skipped. showLoading() still sets the flag in that case, but isLoadingShowing()
        // then reports false.
        if (!activity.isFinishing()) {
            super.show();
        }
    }

    public void setCancelOnTouch(boolean cancel) {
        setCanceledOnTouchOutside(cancel);
    }

    public void setLoadingText(String message) {
        setMessage(message);
    }

    public void showLoading() {
        loading = true;
        show();
    }

    public boolean isLoadingShowing() {
        return loading && isShowing();
    }

    public void closeLoading() {
        // Clears the flag first, then dismisses only if a window is up. This also closes a dialog
        // that was opened with plain show().
        loading = false;
        if (isShowing()) {
            dismiss();
        }
    }
}
