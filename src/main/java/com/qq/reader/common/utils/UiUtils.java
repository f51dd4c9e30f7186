/*
 * Switches the window's full-screen state at two levels. setFullScreen toggles the window flag
 * that hides the status bar. setImmersiveFullScreen does the same and also adds or removes a set
 * of system UI visibility flags on the decor view, and clearFullScreen undoes both levels.
 */
package com.qq.reader.common.utils;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/** Full-screen switches of the reader window. */
public class UiUtils {
    /**
     * The layout flags lay content out behind the bars, the hide flags remove the status and
     * navigation bars, and sticky immersive hides them again after a swipe reveals them briefly.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    public static void setFullScreen(Activity activity, boolean on) {
        if (on) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // FLAG_FORCE_NOT_FULLSCREEN overrides FLAG_FULLSCREEN, so it is cleared when entering
            // full screen.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static void setImmersiveFullScreen(Activity activity, boolean on) {
        setFullScreen(activity, on);
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        // Only the IMMERSIVE bits change; any other bits already set on the decor view are kept.
        decor.setSystemUiVisibility(on ? flags | IMMERSIVE : flags & ~IMMERSIVE);
    }

    public static void clearFullScreen(Activity activity) {
        setImmersiveFullScreen(activity, false);
    }
}
