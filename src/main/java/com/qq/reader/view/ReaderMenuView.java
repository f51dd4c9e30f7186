/*
 * Builds the bottom progress panel: chapter and percent labels above a seek bar flanked by
 * previous and next chapter buttons. The bar runs from 0 to MAX and maps to a fraction of the
 * book. While the user drags, only the labels preview the target chapter. On release, seekTo sends
 * the fraction to the ProgressListener and then reads the real position back, so the bar and
 * labels show where the book actually landed.
 */
package com.qq.reader.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/** Progress bar at the bottom: seek by fraction, previous/next chapter, chapter and percent labels. */
public class ReaderMenuView extends ReaderPanel {

    /**
     * Supplies the chapter labels and the current position, and carries out seeks and chapter
     * changes.
     */
    public interface ProgressListener {
        void onProgressChanged(double fraction);

        void onNextChapter();

        void onPrevChapter();

        String getChapterLabel(double fraction);

        Double getProgressValue();

        String getCurrentChapterLabel();
    }

    /**
     * 1000 steps give a resolution of 0.1%, which matches the single decimal shown in the percent
     * label.
     */
    private static final int MAX = 1000;
    private final String labelText;
    private final TextView chapterLabel;
    private final TextView percentLabel;
    private final TextView prev;
    private final TextView next;
    private final SeekBar seekBar;
    /**
     * A count of zero or less hides the chapter count in the percent label.
     */
    private int fileCount;
    private ProgressListener listener;

    /** readMode 1 (online) adds previous/next chapter buttons. */
    public ReaderMenuView(Activity activity, int labelRes, int readMode) {
        super(activity, Gravity.BOTTOM, true);
        labelText = activity.getString(labelRes);
        chapterLabel = label(root, "");
        percentLabel = label(root, "");
        LinearLayout r = row(root);
        prev = button(r, "上一章", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPrevChapter();
                }
            }
        });
        seekBar = new SeekBar(activity);
        seekBar.setMax(MAX);
        // The bar takes weight 4 against a weight of 1 for each chapter button.
        r.addView(seekBar, new LinearLayout.LayoutParams(0, dp(40), 4));
        next = button(r, "下一章", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNextChapter();
                }
            }
        });
        // Any read mode other than 1 hides both chapter buttons.
        if (readMode != 1) {
            prev.setVisibility(View.GONE);
            next.setVisibility(View.GONE);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                // Programmatic setProgress calls arrive with fromUser false and are ignored here,
                // so they never trigger a preview.
                if (fromUser) {
                    // For example, a value of 456 becomes the fraction 0.456.
                    double f = value / (double) MAX;
                    showLabels(listener == null ? null : listener.getChapterLabel(f), f);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                seekTo(bar.getProgress() / (double) MAX);
            }
        });
    }

    /** Moves the book to the fraction (0..1) and shows where it landed. */
    void seekTo(double fraction) {
        if (listener != null) {
            listener.onProgressChanged(fraction);
        }
        // Reads the position back instead of trusting the requested fraction, since the book's
        // reported position can differ from it.
        refreshProgress();
    }

    private void showLabels(String chapter, double fraction) {
        chapterLabel.setText(chapter == null ? "" : chapter);
        // Locale.US keeps a dot as the decimal separator, so 0.4567 is shown as 45.7%.
        String text = labelText + " " + String.format(Locale.US, "%.1f%%", fraction * 100);
        percentLabel.setText(fileCount > 0 ? text + "  共" + fileCount + "章" : text);
    }

    public void setProgressListener(ProgressListener l) {
        listener = l;
    }

    /** Sets the bar to percent (0..100) and brings it up. */
    public void setProgress(double percent) {
        // Clamps to 0..100 first, so 150 becomes 1.0 and -5 becomes 0, while 37.5 gives a bar
        // position of 375.
        double f = Math.max(0, Math.min(100, percent)) / 100d;
        seekBar.setProgress((int) Math.round(f * MAX));
        showLabels(listener == null ? null : listener.getCurrentChapterLabel(), f);
        // Calling setProgress also brings the panel up if it is hidden.
        if (!isShowing()) {
            show();
        }
    }

    /** The chapter count shown beside the percent (online books). */
    public void setFileCount(int count) {
        fileCount = count;
        refreshProgress();
    }

    /** Reads the current position back from the listener. */
    public void refreshProgress() {
        if (listener == null) {
            return;
        }
        Double v = listener.getProgressValue();
        // A null value counts as 0, and values outside 0..1 are clamped.
        double f = v == null ? 0 : Math.max(0, Math.min(1, v));
        seekBar.setProgress((int) Math.round(f * MAX));
        showLabels(listener.getCurrentChapterLabel(), f);
    }

    public void updateNavigation(boolean hasPrev, boolean hasNext) {
        prev.setEnabled(hasPrev);
        next.setEnabled(hasNext);
    }
}
