/*
 * Builds a settings panel for brightness, page background swatches, page margin and paragraph
 * spacing. Each control stores its value in AppConfigHolder. It then pushes the stored read config
 * into the page switcher, rebuilds the content and redraws.
 */
package com.qq.reader.view;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.qq.reader.appconfig.AppConfig.AppConfigHolder;
import com.qq.reader.module.readpage.ReaderPageSwither;

/** Brightness, background, margin and paragraph-spacing panel acting directly on the page switcher. */
public class ReaderOverlayView extends ReaderPanel {
    private final ReaderPageSwither pageSwitcher;

    public ReaderOverlayView(Activity activity, ReaderPageSwither pageSwitcher) {
        super(activity, Gravity.BOTTOM, true);
        this.pageSwitcher = pageSwitcher;
        final Context ctx = activity.getApplicationContext();
        addBrightness(root);
        // A swatch tap stores its index through saveScreenDirection and passes the same index to
        // updateOrientation before the refresh.
        addBackgrounds(root, false, new IndexAction() {
            @Override
            public void run(int index) {
                AppConfigHolder.saveScreenDirection(ctx, index);
                ReaderOverlayView.this.pageSwitcher.updateOrientation(index);
                apply();
            }
        });
        LinearLayout margins = row(root);
        label(margins, "页边距");
        button(margins, "减小", step(true, -4));
        button(margins, "增大", step(true, 4));
        LinearLayout spacing = row(root);
        label(spacing, "段间距");
        button(spacing, "减小", step(false, -4));
        button(spacing, "增大", step(false, 4));
    }

    /**
     * Adds dpStep, converted to pixels, to the stored value and clamps the result: margins to
     * 0..48dp and spacing to 0..32dp. At density 2, a margin of 90px plus 8px is capped at 96px.
     */
    private View.OnClickListener step(final boolean margin, final int dpStep) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context ctx = activity.getApplicationContext();
                if (margin) {
                    int m = AppConfigHolder.loadPageMargin(ctx) + dp(dpStep);
                    AppConfigHolder.savePageMargin(ctx, Math.max(0, Math.min(dp(48), m)));
                } else {
                    int s = AppConfigHolder.loadPageSpacing(ctx) + dp(dpStep);
                    AppConfigHolder.savePageSpacing(ctx, Math.max(0, Math.min(dp(32), s)));
                }
                apply();
            }
        };
    }

    private void apply() {
        // Applies the settings first, then rebuilds the content, then redraws, so the new layout
        // is computed before drawing.
        pageSwitcher.applySettings(AppConfigHolder.getReadConfig(activity.getApplicationContext()));
        pageSwitcher.refreshContent();
        pageSwitcher.invalidate();
    }
}
