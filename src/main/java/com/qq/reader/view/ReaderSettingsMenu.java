/*
 * Builds the reader's bottom settings panel and routes each control to one of four optional
 * listeners. The zoom buttons read and write the stored "zoom" preference through AppConfig, so
 * the label and the listener both see the stored value. The background row forwards the chosen
 * index, and the action buttons close the panel before reporting their numeric id. The theme
 * button calls ThemeListener and then relabels itself. Labels are refreshed on construction, after
 * every zoom or theme click, and on each show, because the preference and the theme flag can
 * change while the panel is hidden.
 */
package com.qq.reader.view;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.reader.appconfig.AppConfig;

/**
 * Reader settings menu: zoom, page background, rotate, auto-read, font panel, day/night and the
 * system display settings. style 3 = layout/epub book (zoom scales the typeset page).
 */
public class ReaderSettingsMenu extends ReaderPanel {

    public interface ThemeListener {
        void onOpenSettings();

        void onToggle();
    }

    public interface ZoomListener {
        void onZoom(float scale);

        void onZoomFinished();
    }

    public interface BackgroundListener {
        void onBackgroundSelected(int index);
    }

    public interface MenuActionListener {
        void onAction(int action);
    }

    private final TextView zoomLabel;
    private final TextView themeButton;
    /**
     * Every listener is optional and each click checks it for null, so a panel with none set still
     * updates its own labels.
     */
    private ThemeListener themeListener;
    private ZoomListener zoomListener;
    private BackgroundListener backgroundListener;
    private MenuActionListener actionListener;

    public ReaderSettingsMenu(Activity activity, int style) {
        super(activity, Gravity.BOTTOM, true);
        LinearLayout zoom = row(root);
        zoomLabel = label(zoom, "");
        button(zoom, "A-", zoomStep(-0.1f));
        button(zoom, "A+", zoomStep(0.1f));
        addBackgrounds(root, true, new IndexAction() {
            @Override
            public void run(int index) {
                if (backgroundListener != null) {
                    backgroundListener.onBackgroundSelected(index);
                }
            }
        });
        LinearLayout actions = row(root);
        // Style 3 gets the shorter rotate label; every style reports action id 1 for it.
        action(actions, style == 3 ? "旋转" : "旋转屏幕", 1);
        action(actions, "自动阅读", 3);
        action(actions, "更多设置", 4);
        // The label starts empty and is filled by the updateLabels call that ends the constructor;
        // that call must come after this assignment because updateLabels reads themeButton.
        themeButton = button(actions, "", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (themeListener != null) {
                    themeListener.onToggle();
                }
                // Relabels after the listener has had its chance to flip AppConfig's theme flag,
                // so the button text follows the new flag.
                updateLabels();
            }
        });
        button(actions, "系统设置", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (themeListener != null) {
                    themeListener.onOpenSettings();
                }
            }
        });
        updateLabels();
    }

    private void action(LinearLayout parent, String label, final int id) {
        button(parent, label, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before notifying, so a listener that opens another panel does so with
                // this one already closed.
                dismiss();
                if (actionListener != null) {
                    actionListener.onAction(id);
                }
            }
        });
    }

    /**
     * Returns 1 (shown as 100%) when no zoom has been stored yet.
     */
    private float zoom() {
        return AppConfig.prefs(activity).getFloat("zoom", 1f);
    }

    /** Zoom steps by 10% between 50% and 250%; the value is kept and handed to the listener. */
    private View.OnClickListener zoomStep(final float step) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clamps to 0.5..2.5, then rounds to one decimal so repeated float steps don't
                // drift. A stored 1.0 plus 0.1 gives 1.1; at 2.5 another +0.1 clamps and stays
                // 2.5; 0.54 would round to 0.5.
                float z = Math.round(Math.max(0.5f, Math.min(2.5f, zoom() + step)) * 10) / 10f;
                SharedPreferences.Editor e = AppConfig.prefs(activity).edit();
                // apply() updates the in-memory preferences at once and writes to disk later, so
                // updateLabels on the next line already reads the new value.
                e.putFloat("zoom", z).apply();
                updateLabels();
                if (zoomListener != null) {
                    zoomListener.onZoom(z);
                    // Each click is one complete zoom: onZoom with the new scale, immediately
                    // followed by onZoomFinished.
                    zoomListener.onZoomFinished();
                }
            }
        };
    }

    private void updateLabels() {
        // Shown as a whole percent, so a stored 1.1 reads "110%".
        zoomLabel.setText("缩放 " + Math.round(zoom() * 100) + "%");
        themeButton.setText(AppConfig.AppConfigHolder.themeFlag ? "日间" : "夜间");
    }

    public void setThemeListener(ThemeListener l) {
        themeListener = l;
    }

    public void setZoomListener(ZoomListener l) {
        zoomListener = l;
    }

    public void setBackgroundListener(BackgroundListener l) {
        backgroundListener = l;
    }

    public void setMenuActionListener(MenuActionListener l) {
        actionListener = l;
    }

    @Override
    public void show() {
        // Refreshes first, so a zoom or theme change made while the panel was hidden shows when it
        // opens.
        updateLabels();
        super.show();
    }
}
