/*
 * Builds a fixed dialog layout in code and offers setters that fill its parts and show or hide
 * them. Every part starts hidden or empty, and each setter makes its part visible once it gets
 * content. A button click runs its listener and then closes the dialog through safeDismiss.
 * Builder wraps one dialog made up front, so each builder call acts on it at once and create only
 * returns it.
 */
package com.qq.reader.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The reader's alert dialog: title, message or custom view, and a negative and a positive button. */
public class AlertDialog extends Dialog {
    private final TextView title;
    private final TextView message;
    private final FrameLayout custom;
    private final Button positive;
    private final Button negative;

    public AlertDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Padding is 16 dp, for example 32 px at density 2. The bottom gets half, so the button
        // row sits closer to the edge.
        int pad = dp(16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(pad, pad, pad, pad / 2);
        title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTextColor(0xFF222222);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setCompoundDrawablePadding(pad / 2);
        title.setVisibility(View.GONE);
        // Views are added in display order: title, message, custom content, then the button row.
        root.addView(title);
        message = new TextView(context);
        message.setTextColor(0xFF555555);
        message.setPadding(0, pad / 2, 0, pad / 2);
        message.setVisibility(View.GONE);
        root.addView(message);
        custom = new FrameLayout(context);
        root.addView(custom);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        // Negative is added first, so it sits left of positive. Both have width 0 and weight 1, so
        // two visible buttons share the row equally and one alone takes all of it.
        negative = addButton(buttons);
        positive = addButton(buttons);
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        // A transparent window background lets only the white root show. The width is 85 percent
        // of the screen, for example 918 px on a 1080 px display.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(getContext().getResources().getDisplayMetrics().widthPixels * 85 / 100,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getContext().getResources().getDisplayMetrics());
    }

    private Button addButton(LinearLayout parent) {
        Button b = new Button(getContext());
        b.setVisibility(View.GONE);
        parent.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return b;
    }

    @Override
    public void setTitle(CharSequence text) {
        title.setText(text);
        // Null or empty text hides the whole title row, icon included.
        title.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setTitle(int textRes) {
        setTitle(getContext().getString(textRes));
    }

    public void setIcon(int drawableRes) {
        try {
            // The drawable goes at the left of the title text, with the half padding set in the
            // constructor between them.
            title.setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0);
        } catch (Resources.NotFoundException e) {
            // title without icon
        }
    }

    public void setMessage(CharSequence text) {
        message.setText(text);
        message.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /** Replaces the message by the given view; its ids are then found by findViewById. */
    public void setCustomView(View view) {
        custom.removeAllViews();
        // An Android view can have only one parent, so it is detached from its old one before it
        // is added here.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        custom.addView(view);
        // A later setMessage with text shows the message again above the custom view.
        message.setVisibility(View.GONE);
    }

    public void setPositiveButton(int textRes, DialogInterface.OnClickListener l) {
        setPositiveButton(getContext().getString(textRes), l);
    }

    public void setPositiveButton(CharSequence text, DialogInterface.OnClickListener l) {
        bind(positive, DialogInterface.BUTTON_POSITIVE, text, l);
    }

    public void setNegativeButton(int textRes, DialogInterface.OnClickListener l) {
        bind(negative, DialogInterface.BUTTON_NEGATIVE, getContext().getString(textRes), l);
    }

    /** A click runs the listener, then closes the dialog. */
    private void bind(Button b, final int which, CharSequence text, final DialogInterface.OnClickListener l) {
        // Each call replaces the label and click listener of that button and makes it visible. A
        // null listener still closes the dialog.
        b.setText(text);
        b.setVisibility(View.VISIBLE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (l != null) {
                    l.onClick(AlertDialog.this, which);
                }
                // The dismiss comes after the listener, so the listener can still read the
                // dialog's views.
                safeDismiss();
            }
        });
    }

    public void setButtonBackground(int which, int drawableRes) {
        Button b = getButton(which);
        // Ids other than BUTTON_POSITIVE and BUTTON_NEGATIVE give no button, and nothing changes.
        if (b != null) {
            try {
                b.setBackgroundResource(drawableRes);
            } catch (Resources.NotFoundException e) {
                // keep the default background
            }
        }
    }

    /** The button for which (DialogInterface.BUTTON_*), hidden while none was set (as Android's); null for others. */
    public Button getButton(int which) {
        return which == DialogInterface.BUTTON_POSITIVE ? positive
                : which == DialogInterface.BUTTON_NEGATIVE ? negative : null;
    }

    public void safeDismiss() {
        try {
            // A dialog that is not showing is left alone rather than dismissed again.
            if (isShowing()) {
                dismiss();
            }
        } catch (IllegalArgumentException e) {
            // window already gone with its activity
        }
    }

    public static class Builder {
        private final AlertDialog dialog;

        public Builder(Context context) {
            // The dialog exists from construction, so create can be called more than once and
            // always returns this same instance.
            dialog = new AlertDialog(context);
        }

        public Builder setIcon(int drawableRes) {
            dialog.setIcon(drawableRes);
            return this;
        }

        public Builder setTitle(int textRes) {
            dialog.setTitle(textRes);
            return this;
        }

        public Builder setMessage(int textRes) {
            // The string is resolved through the dialog's context and then shown as the message.
            dialog.setMessage(dialog.getContext().getString(textRes));
            return this;
        }

        public Builder setPositiveButton(int textRes, DialogInterface.OnClickListener l) {
            dialog.setPositiveButton(textRes, l);
            return this;
        }

        public Builder setNegativeButton(int textRes, DialogInterface.OnClickListener l) {
            dialog.setNegativeButton(textRes, l);
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener l) {
            dialog.setOnCancelListener(l);
            return this;
        }

        public AlertDialog create() {
            return dialog;
        }
    }
}
