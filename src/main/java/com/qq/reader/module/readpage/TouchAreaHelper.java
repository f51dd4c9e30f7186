/*
 * Maps a touch point to a tap region by splitting the view into thirds; the left and right columns
 * decide first, and only the middle column splits by rows.
 */
package com.qq.reader.module.readpage;

import android.view.View;

/** Tap regions of the page: 0 forward, 1 backward, 2 centre (menu), 3 outside. */
public class TouchAreaHelper {

    public static int getArea(View view, float x, float y) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return 3;
        }
        float w = view.getWidth(), h = view.getHeight();
        if (x < 0 || y < 0 || x > w || y > h) {
            return 3;
        }
        // Example on a 300x600 view: x=50 gives 1, x=250 gives 0, x=150 with y=300 gives 2, and
        // x=150 with y=100 gives 1.
        if (x < w / 3) {
            return 1;
        }
        if (x > w * 2 / 3) {
            return 0;
        }
        if (y < h / 3) {
            return 1;
        }
        return y > h * 2 / 3 ? 0 : 2;
    }
}
