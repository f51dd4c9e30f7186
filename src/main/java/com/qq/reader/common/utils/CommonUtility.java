/*
 * Two static helpers: a density-scaled dp-to-pixel conversion and the shelf label of a Mark.
 */
package com.qq.reader.common.utils;

import android.content.res.Resources;

import com.qq.reader.ReaderApplication;
import com.qq.reader.framework.mark.LocalMark;
import com.qq.reader.framework.mark.Mark;

import java.util.Locale;

/**
 * Small helpers of the shelf and title bar.
 */
public class CommonUtility {

    public static int dip2px(float dp) {
        // Falls back to the system resources when the application instance is not yet available.
        Resources res = ReaderApplication.getApplicationImp() != null
                ? ReaderApplication.getApplicationImp().getResources() : Resources.getSystem();
        // Adding 0.5 rounds positive values to the nearest pixel; for example, 3 dp at density 1.5
        // gives 4.5 + 0.5 = 5.
        return (int) (dp * res.getDisplayMetrics().density + 0.5f);
    }

    /** The shelf label of a book: its file format for a local file, else finished or serial. */
    public static String getMarkLabel(Mark mark) {
        if (mark instanceof LocalMark) {
            String id = mark.getId();
            int dot = id == null ? -1 : id.lastIndexOf('.');
            // The dot must come after the last slash, so "dir.v1/book" gets no format label;
            // "/sdcard/a.txt" gives "TXT".
            if (dot >= 0 && dot > id.lastIndexOf('/')) {
                return id.substring(dot + 1).toUpperCase(Locale.ROOT);
            }
        }
        return mark.getIsFinish() == 1 ? "完结" : "连载";
    }
}
