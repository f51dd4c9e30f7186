/*
 * Shows a non-modal row of four toggle buttons at the top left, each of which flips one stored
 * display setting in AppConfigHolder. After every toggle, the labels are rewritten from the stored
 * values and the SettingsChangeListener is told, so the reader can reapply its display. The labels
 * are also refreshed on each show, because the settings can change while the panel is hidden.
 */
package com.qq.reader.view;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.reader.appconfig.AppConfig.AppConfigHolder;

/** Quick display switches shown with the main menu: night mode, full screen, immersive, page animation. */
public class PopupMenuView extends ReaderPanel {

    public interface SettingsChangeListener {
        void onSettingsChanged();
    }

    private final TextView night;
    private final TextView full;
    private final TextView immersive;
    private final TextView anim;
    private SettingsChangeListener listener;

    public PopupMenuView(Activity activity) {
        super(activity, Gravity.TOP | Gravity.LEFT, false);
        LinearLayout r = row(root);
        // The application context is captured once for use by all the click handlers.
        final Context ctx = activity.getApplicationContext();
        night = button(r, "", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfigHolder.setNightMode(ctx, !AppConfigHolder.nightMode);
                changed();
            }
        });
        full = button(r, "", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfigHolder.setFullScreen(ctx, !AppConfigHolder.isFullScreen(ctx));
                changed();
            }
        });
        immersive = button(r, "", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning immersive on also forces full screen on; turning it off leaves full
                // screen as it is.
                boolean on = !AppConfigHolder.isImmersiveFullScreen(ctx);
                AppConfigHolder.setImmersiveFullScreen(ctx, on);
                if (on) {
                    AppConfigHolder.setFullScreen(ctx, true);
                }
                changed();
            }
        });
        anim = button(r, "", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores page style 0 when animation is currently enabled and 1 when it is not,
                // which toggles it.
                AppConfigHolder.savePageStyle(ctx, AppConfigHolder.isPageAnimationEnabled(ctx) ? 0 : 1);
                changed();
            }
        });
        updateLabels();
    }

    private void updateLabels() {
        Context ctx = activity.getApplicationContext();
        // Each label names the action a tap will take, so it shows the opposite of the current
        // state.
        night.setText(AppConfigHolder.nightMode ? "日间模式" : "夜间模式");
        full.setText(AppConfigHolder.isFullScreen(ctx) ? "退出全屏" : "全屏");
        immersive.setText(AppConfigHolder.isImmersiveFullScreen(ctx) ? "关闭沉浸" : "沉浸式");
        anim.setText(AppConfigHolder.isPageAnimationEnabled(ctx) ? "关闭翻页动画" : "翻页动画");
    }

    /**
     * The labels are updated before the listener runs, so they already match the stored settings
     * when it is called.
     */
    private void changed() {
        updateLabels();
        if (listener != null) {
            listener.onSettingsChanged();
        }
    }

    public void setSettingsChangeListener(SettingsChangeListener l) {
        listener = l;
    }

    @Override
    public void show() {
        updateLabels();
        super.show();
    }
}
