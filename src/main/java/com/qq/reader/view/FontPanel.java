/*
 * Bottom panel of reading settings built as rows of buttons on the shared ReaderPanel root. Each
 * handler first writes the choice through AppConfigHolder, then applies it to the page view found
 * by R.id.pagetext when that view is present. Some handlers set a single property; others reload
 * the whole read config. Text size is clamped, shown in dp on a label, and reported to an optional
 * FontSizeListener. Orientation, full-screen and night-mode handlers act on the activity and its
 * system bars instead of the page.
 */
package com.qq.reader.view;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.reader.appconfig.AppConfig.AppConfigHolder;
import com.qq.reader.common.utils.PageState;
import com.qq.reader.common.utils.ReaderUtils;
import com.qq.reader.cservice.onlineread.OnlineLoader;
import com.qq.reader.lite.tgxcj.R;
import com.qq.reader.module.bookchapter.online.ChapterLoader;
import com.qq.reader.module.readpage.ReaderPageSwither;

/**
 * Font and layout panel: text size, line spacing, page-turn animation, day/night, full screen,
 * orientation and brightness. Each change is stored and applied to the page at once.
 */
public class FontPanel extends ReaderPanel {

    public interface FontSizeListener {
        void onFontSizeChanged(int sizePx);
    }

    private final TextView sizeLabel;
    private final LinearLayout spacingRow;
    private final PageState state = new PageState();
    private FontSizeListener fontSizeListener;

    public FontPanel(Activity activity, OnlineLoader onlineLoader, ChapterLoader chapterLoader) {
        super(activity, Gravity.BOTTOM, true);
        final Context ctx = activity.getApplicationContext();
        LinearLayout size = row(root);
        sizeLabel = label(size, "");
        // Each press moves the size by 2dp, with the result clamped in sizeStep.
        button(size, "A-", sizeStep(-2));
        button(size, "A+", sizeStep(2));

        spacingRow = row(root);
        label(spacingRow, "行距");
        // Each spacing is converted to pixels once, while the panel is built, and the handler both
        // saves and applies that pixel value.
        final int[] spacings = {4, 8, 14};
        String[] spacingNames = {"紧凑", "标准", "宽松"};
        for (int i = 0; i < spacings.length; i++) {
            final int px = dp(spacings[i]);
            button(spacingRow, spacingNames[i], new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The value is saved even when no page view is found, so it still takes effect
                    // the next time the page reads its config.
                    AppConfigHolder.saveLineSpace(ctx, px);
                    ReaderPageSwither p = page();
                    if (p != null) {
                        p.setLineSpacing(px);
                        p.refreshContent();
                    }
                }
            });
        }

        LinearLayout anim = row(root);
        label(anim, "翻页");
        String[] animNames = {"无", "平移", "覆盖"};
        for (int i = 0; i < animNames.length; i++) {
            final int style = i;
            button(anim, animNames[i], new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The style index is the button position, and the page picks it up through the
                    // full config reload in applyConfig.
                    AppConfigHolder.savePageStyle(ctx, style);
                    applyConfig();
                }
            });
        }

        LinearLayout screen = row(root);
        button(screen, "日/夜", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle reads the stored flag, saves its inverse, then updates the activity,
                // this panel and the page in turn. Each of those reads AppConfigHolder.nightMode
                // after the save.
                AppConfigHolder.setNightMode(ctx, !AppConfigHolder.nightMode);
                ReaderUtils.setDayMode(FontPanel.this.activity, !AppConfigHolder.nightMode);
                setNightMode(AppConfigHolder.nightMode);
                applyConfig();
            }
        });
        button(screen, "全屏", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the stored full-screen flag, then refreshes the status and navigation
                // bars from the stored settings.
                AppConfigHolder.setFullScreen(ctx, !AppConfigHolder.isFullScreen(ctx));
                ReaderUtils.updateStatusBar(FontPanel.this.activity, true);
                ReaderUtils.updateNavigationBar(FontPanel.this.activity);
            }
        });
        button(screen, "沉浸式", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean on = !AppConfigHolder.isImmersiveFullScreen(ctx);
                AppConfigHolder.setImmersiveFullScreen(ctx, on);
                // Turning immersive mode on also forces full screen. Turning it off leaves the
                // full-screen setting as it was.
                if (on) {
                    AppConfigHolder.setFullScreen(ctx, true);
                }
                ReaderUtils.updateStatusBar(FontPanel.this.activity, true);
                ReaderUtils.updateNavigationBar(FontPanel.this.activity);
            }
        });

        LinearLayout orientation = row(root);
        label(orientation, "屏幕");
        orientation(orientation, "竖屏", 1);
        orientation(orientation, "横屏", 0);
        orientation(orientation, "自动", 4);

        addBrightness(root);
        updateLabels();
    }

    private void orientation(LinearLayout parent, String label, final int value) {
        button(parent, label, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value is both saved and passed straight to setRequestedOrientation, so it
                // applies at once and persists.
                AppConfigHolder.setOrientation(activity.getApplicationContext(), value);
                activity.setRequestedOrientation(value);
            }
        });
    }

    private ReaderPageSwither page() {
        // Returns null when the view is missing or of another type, and every caller checks for
        // that.
        View v = activity.findViewById(R.id.pagetext);
        return v instanceof ReaderPageSwither ? (ReaderPageSwither) v : null;
    }

    private void applyConfig() {
        ReaderPageSwither p = page();
        if (p != null) {
            // Reloads the whole stored read config rather than one property, so any saved change
            // reaches the page.
            p.applySettings(AppConfigHolder.getReadConfig(activity.getApplicationContext()));
            p.refreshContent();
        }
    }

    /** Text size steps of 2dp between 12dp and 40dp. */
    private View.OnClickListener sizeStep(final int dpStep) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context ctx = activity.getApplicationContext();
                // Adds the step in pixels to the stored pixel size. For example, if dp(2) is 6 and
                // the stored size is 48, A+ gives 54.
                float size = AppConfigHolder.loadTextSize(ctx) + dp(dpStep);
                // The result is clamped to dp(12)..dp(40), so repeated presses at either end keep
                // saving the bound.
                size = Math.max(dp(12), Math.min(dp(40), size));
                AppConfigHolder.saveFontSize(ctx, size);
                ReaderPageSwither p = page();
                if (p != null) {
                    p.setTextSize(size);
                }
                // Runs after the save because the label reads the size back from storage.
                updateLabels();
                if (fontSizeListener != null) {
                    // The listener gets the size truncated to whole pixels.
                    fontSizeListener.onFontSizeChanged((int) size);
                }
            }
        };
    }

    private void updateLabels() {
        float px = AppConfigHolder.loadTextSize(activity.getApplicationContext());
        // The stored pixel size is shown as dp, rounded. At density 3, 54px shows as 18.
        sizeLabel.setText("字号 " + Math.round(px / activity.getResources().getDisplayMetrics().density));
    }

    public void setDismissListener(PanelDismissListener l) {
        setOnDismissListener(l);
    }

    public PageState getState() {
        return state;
    }

    public void setFontSizeListener(FontSizeListener l) {
        fontSizeListener = l;
    }

    /** Typeset (layout) books keep their own line spacing. */
    public void prepareLayoutMode() {
        // Hides the whole line-spacing row, including its buttons.
        spacingRow.setVisibility(View.GONE);
    }

    public void show(boolean animated) {
        // The window animation is set before showing, and 0 turns it off. The label is refreshed
        // because the size may have changed since the panel was built.
        getWindow().setWindowAnimations(animated ? android.R.style.Animation_InputMethod : 0);
        updateLabels();
        show();
    }
}
