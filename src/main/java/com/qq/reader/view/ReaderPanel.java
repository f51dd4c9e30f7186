/*
 * Gives every reader panel a dialog with no title and no dim, a transparent window background,
 * full width and wrapping height, docked by gravity. Subclasses add their controls to root through
 * the helpers row, button and label, which size and colour them consistently. setNightMode
 * recolours every TextView in the tree and calls refresh on a mode change, so subclasses that
 * build their content from data can rebuild it. show reapplies the colours on each display and
 * does nothing once the activity is finishing.
 */
package com.qq.reader.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.reader.appconfig.AppConfig;
import com.qq.reader.common.utils.ReaderUtils;

/**
 * Base of the reader's menus and panels: a borderless dialog docked to one screen edge holding a
 * vertical LinearLayout, with day and night colours.
 */
abstract class ReaderPanel extends Dialog {
    protected final Activity activity;
    protected final LinearLayout root;
    /**
     * Taken from the global setting at construction; later changes arrive only through
     * setNightMode.
     */
    protected boolean nightMode;

    ReaderPanel(Activity activity, int gravity, boolean modal) {
        super(activity);
        this.activity = activity;
        nightMode = AppConfig.AppConfigHolder.nightMode;
        // Must come before setContentView, because window features cannot be requested after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(8);
        root.setPadding(pad, pad, pad, pad);
        setContentView(root);
        Window w = getWindow();
        // A transparent window background leaves only root's own colour visible.
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        w.setGravity(gravity);
        w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        if (!modal) {
            // Touches outside fall through to the window below (the main menu or the page).
            w.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        }
        // A modal panel closes as a cancel when touched outside; a non-modal one ignores outside
        // touches.
        setCanceledOnTouchOutside(modal);
    }

    int dp(float v) {
        // Converts density-independent pixels to whole pixels by truncation, so 8 at density 1.5
        // gives 12.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, activity.getResources().getDisplayMetrics());
    }

    /**
     * Read whenever a view is created or recoloured, so it follows the current nightMode.
     */
    int textColor() {
        return nightMode ? 0xFF8A8A8A : 0xFF333333;
    }

    LinearLayout row(ViewGroup parent) {
        LinearLayout r = new LinearLayout(activity);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        parent.addView(r, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return r;
    }

    /** A clickable text cell sharing the row's width. */
    TextView button(ViewGroup parent, String label, View.OnClickListener l) {
        TextView t = new TextView(activity);
        t.setText(label);
        t.setGravity(Gravity.CENTER);
        t.setTextColor(textColor());
        t.setPadding(dp(4), dp(8), dp(4), dp(8));
        t.setOnClickListener(l);
        t.setClickable(true);
        // Zero width with weight 1 makes all the buttons in a row share its width equally.
        parent.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return t;
    }

    TextView label(ViewGroup parent, String text) {
        TextView t = new TextView(activity);
        t.setText(text);
        t.setTextColor(textColor());
        t.setPadding(dp(4), dp(4), dp(4), dp(4));
        parent.addView(t);
        return t;
    }

    /** Page background swatches 0..8 (the page view owns the real colours). */
    static final int[] BACKGROUNDS = {0xFFF5F1E8, 0xFFFFFFFF, 0xFFE8F0D8, 0xFFDCE8F0, 0xFFF6E3E3,
            0xFFE6DCC6, 0xFFCFD8DC, 0xFF3C3F41, 0xFF1E1E1E};

    interface IndexAction {
        void run(int index);
    }

    /** A row of background swatches; "more" (index 9) is added when withMore is set. */
    void addBackgrounds(ViewGroup parent, boolean withMore, final IndexAction action) {
        LinearLayout r = row(parent);
        // Nine swatches, plus a tenth "more" cell with index 9 when withMore is set; the action
        // receives the index.
        for (int i = 0; i < BACKGROUNDS.length + (withMore ? 1 : 0); i++) {
            final int index = i;
            TextView t = button(r, i < BACKGROUNDS.length ? " " : "更多", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    action.run(index);
                }
            });
            if (i < BACKGROUNDS.length) {
                t.setBackgroundColor(BACKGROUNDS[i]);
            }
            ((LinearLayout.LayoutParams) t.getLayoutParams()).setMargins(dp(2), dp(2), dp(2), dp(2));
        }
    }

    /** Brightness slider and the follow-system switch; changes are stored and applied at once. */
    void addBrightness(ViewGroup parent) {
        final android.content.Context ctx = activity.getApplicationContext();
        LinearLayout r = row(parent);
        label(r, "亮度");
        final android.widget.SeekBar bar = new android.widget.SeekBar(activity);
        bar.setMax(100);
        bar.setProgress(AppConfig.AppConfigHolder.getBrightness(ctx));
        r.addView(bar, new LinearLayout.LayoutParams(0, dp(40), 1));
        final android.widget.CheckBox system = new android.widget.CheckBox(activity);
        system.setText("跟随系统");
        // Checked means mode 0, which follows the system brightness.
        system.setChecked(AppConfig.AppConfigHolder.getBrightnessMode(ctx) == 0);
        r.addView(system);
        bar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(android.widget.SeekBar b, int value, boolean fromUser) {
                if (fromUser) {
                    // A user drag stores the value and switches to mode 1, manual brightness,
                    // before the backlight is applied.
                    AppConfig.AppConfigHolder.setBrightness(ctx, value);
                    AppConfig.AppConfigHolder.setBrightnessMode(ctx, 1);
                    // If the box was checked, unchecking it fires the box's own listener, which
                    // also stores mode 1 and applies the backlight.
                    system.setChecked(false);
                    ReaderUtils.setBacklight(activity, true);
                }
            }

            @Override
            public void onStartTrackingTouch(android.widget.SeekBar b) {
            }

            @Override
            public void onStopTrackingTouch(android.widget.SeekBar b) {
            }
        });
        system.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton b, boolean checked) {
                // Checked stores mode 0 and unchecked stores mode 1; the backlight is reapplied at
                // once.
                AppConfig.AppConfigHolder.setBrightnessMode(ctx, checked ? 0 : 1);
                ReaderUtils.setBacklight(activity, true);
            }
        });
    }

    /** Recolours the panel; a change of mode also rebuilds its content (refresh). */
    public void setNightMode(boolean night) {
        // Decided before the field is overwritten, so only a real switch triggers refresh.
        boolean changed = night != nightMode;
        nightMode = night;
        // Root gets a slightly translucent dark or light background.
        root.setBackgroundColor(night ? 0xF0222222 : 0xF0FFFFFF);
        recolor(root);
        if (changed) {
            refresh();
        }
    }

    /** Rebuilds the content of a panel that builds it from its items. */
    public void refresh() {
    }

    private void recolor(View v) {
        // TextView is tested first, so checkboxes and buttons are recoloured too, while other leaf
        // views keep their colours.
        if (v instanceof TextView) {
            ((TextView) v).setTextColor(textColor());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                recolor(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    @Override
    public void show() {
        // Showing a dialog over a finishing activity can fail, so the call is skipped.
        if (activity.isFinishing()) {
            return;
        }
        // The mode is the same as before, so this only recolours without a refresh; rebuilding is
        // left to subclasses that need it.
        setNightMode(nightMode);
        super.show();
    }
}
