/*
 * Static helpers for the reader root view. attachLayout sets keep-screen-on from screenMode and
 * then applies the system UI visibility, which follows the window's FLAG_FULLSCREEN: low profile
 * when full screen, visible otherwise. detachLayout only clears keep-screen-on.
 */
package com.qq.reader.module.readpage;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/** Screen layout of the reader root: keep-screen-on mode and full-screen system UI. */
public class PageLayoutHelper {
    /** screenMode: the light state (0 = system default, > 0 keeps the screen on). */
    public static void attachLayout(int screenMode, View host, Activity activity) {
        if (host == null) {
            return;
        }
        host.setKeepScreenOn(screenMode > 0);
        applyLayout(host, activity);
    }

    public static void detachLayout(View host, Activity activity) {
        if (host == null) {
            return;
        }
        host.setKeepScreenOn(false);
    }

    public static void applyLayout(View host, Activity activity) {
        if (host == null || activity == null) {
            return;
        }
        boolean full = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
        host.setSystemUiVisibility(full ? View.SYSTEM_UI_FLAG_LOW_PROFILE : View.SYSTEM_UI_FLAG_VISIBLE);
        // The layout is requested again so the host is measured with the new system UI flags.
        host.requestLayout();
    }
}
