/*
 * Draws a bitmap clipped to a rounded rectangle through a shader, stretched to fill the drawable's
 * bounds, and can stroke a border with the same corner radius on top. The constructor fixes the
 * paints and the radius. onBoundsChange must run before draw so that the shader matrix and the
 * drawing rect match the bounds.
 */
package com.qq.reader.module.readpage.voteview;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Bitmap with round corners and an optional thin border (author avatar). */
public class RoundBorderDrawable extends Drawable {
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final boolean showBorder;
    private final RectF rect = new RectF();

    public RoundBorderDrawable(Bitmap bitmap, int radiusPx, int borderColor, int borderWidth, boolean showBorder) {
        this.bitmap = bitmap;
        this.radius = radiusPx;
        // A zero or negative border width turns the border off, whatever the caller asked.
        this.showBorder = showBorder && borderWidth > 0;
        if (bitmap != null) {
            // With no bitmap the paint has no shader, so draw skips the image and onBoundsChange
            // skips the matrix.
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
        border.setStyle(Paint.Style.STROKE);
        border.setColor(borderColor);
        border.setStrokeWidth(borderWidth);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        rect.set(bounds);
        if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            android.graphics.Matrix m = new android.graphics.Matrix();
            // Each axis is scaled on its own, so a bitmap with another aspect ratio is stretched,
            // not cropped. For example, a 50x100 bitmap in 100x100 bounds is scaled by 2 and 1.
            m.setScale(rect.width() / bitmap.getWidth(), rect.height() / bitmap.getHeight());
            // The translation comes after scaling so the image lands on the bounds' origin,
            // because the shader works in canvas coordinates.
            m.postTranslate(rect.left, rect.top);
            paint.getShader().setLocalMatrix(m);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
        if (showBorder) {
            // A stroke is centred on its path, so insetting by half its width keeps it inside the
            // bounds: bounds 0..100 with width 4 draw the path at 2..98.
            float half = border.getStrokeWidth() / 2;
            RectF r = new RectF(rect.left + half, rect.top + half, rect.right - half, rect.bottom - half);
            canvas.drawRoundRect(r, radius, radius, border);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 tells callers there is no intrinsic size while no bitmap is set.
        return bitmap == null ? -1 : bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap == null ? -1 : bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
        invalidateSelf();
    }

    /**
     * The rounded corners leave transparent pixels, hence translucent.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
