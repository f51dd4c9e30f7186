/*
 * Draws a translucent rounded card with a ribbon shape and a centered caption, and shows it as a
 * short-lived overlay. The view starts hidden. show() places it using the sizes given to the
 * constructor, raises it above its siblings and posts hideTask, which calls dismiss() after
 * SHOW_MS. Another show() before then restarts that timer.
 */
package com.qq.reader.view;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/** "Bookmark added" card drawn over the page; show() displays it for a moment. */
public class BookmarkView extends View {
    /**
     * How long one show() keeps the card visible, in milliseconds.
     */
    private static final long SHOW_MS = 1500;
    private final int width;
    private final int height;
    private final int screenWidth;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Kept as a single instance so that removeCallbacks(hideTask) can find and drop a pending
     * hide.
     */
    private final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public BookmarkView(Activity activity, int width, int height, int screenWidth, int screenHeight) {
        super(activity);
        this.width = width;
        // The stored height is capped at the screen height, so getImgHeight() and the vertical
        // offset in show() never go past the screen.
        this.height = Math.min(height, screenHeight);
        this.screenWidth = screenWidth;
        paint.setTextAlign(Paint.Align.CENTER);
        // Hidden until show() is called.
        setVisibility(GONE);
    }

    public int getImgWidth() {
        return width;
    }

    public int getImgHeight() {
        return height;
    }

    public void show() {
        // Centers the card horizontally and never moves it left of the screen edge. For example,
        // screenWidth 1080 and width 600 give a translationX of 240; a card wider than the screen
        // stays at 0.
        setTranslationX(Math.max(0, (screenWidth - width) / 2f));
        setTranslationY(height / 4f);
        setVisibility(VISIBLE);
        bringToFront();
        // Drops any pending hide before posting a new one, so repeated show() calls always give a
        // full SHOW_MS from the latest call.
        removeCallbacks(hideTask);
        postDelayed(hideTask, SHOW_MS);
    }

    public void dismiss() {
        // Removes the pending hide so it cannot fire after a manual dismiss.
        removeCallbacks(hideTask);
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Everything is scaled to the laid-out size, which may differ from the width and height
        // fields held for getImgWidth() and getImgHeight().
        int w = getWidth();
        int h = getHeight();
        paint.setColor(0xE0333333);
        float r = h / 10f;
        canvas.drawRoundRect(new RectF(0, 0, w, h), r, r, paint);
        // ribbon
        float rw = w / 10f;
        // The ribbon is a tenth of the card wide and centered, with a notch at 45% of the height.
        // For example, w=600 and h=300 give rw=60 and left=270; the ribbon runs from y=45 down to
        // y=165 with its notch point at y=135.
        float left = w / 2f - rw / 2;
        Path ribbon = new Path();
        ribbon.moveTo(left, h * 0.15f);
        ribbon.lineTo(left + rw, h * 0.15f);
        ribbon.lineTo(left + rw, h * 0.55f);
        ribbon.lineTo(left + rw / 2, h * 0.45f);
        ribbon.lineTo(left, h * 0.55f);
        ribbon.close();
        paint.setColor(0xFFE5534B);
        canvas.drawPath(ribbon, paint);
        paint.setColor(0xFFFFFFFF);
        paint.setTextSize(h / 8f);
        canvas.drawText("书签已添加", w / 2f, h * 0.8f, paint);
    }
}
