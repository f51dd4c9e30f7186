/*
 * Draws the current chapter name, or the book name when the chapter has none, left-aligned and
 * vertically centred in the page header. setBookCore supplies the source and triggers a redraw.
 * The title is read again on every draw, and the text colour follows the global night flag.
 */
package com.qq.reader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.qq.reader.appconfig.AppConfig;
import com.qq.reader.readengine.kernel.BookCore;

/** Header of the page (R.id.page_header): chapter name, or the book name without one. */
public class PageHeader extends View {
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private BookCore bookCore;

    public PageHeader(Context context) {
        this(context, null);
    }

    public PageHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(12 * context.getResources().getDisplayMetrics().density);
    }

    public void setBookCore(BookCore core) {
        bookCore = core;
        invalidate();
    }

    public String getTitle() {
        // Returns an empty string, which onDraw treats as nothing to draw, until a core with an
        // open input has been set.
        if (bookCore == null || bookCore.getInput() == null) {
            return "";
        }
        String name = bookCore.getChapterName();
        if (TextUtils.isEmpty(name)) {
            name = bookCore.getBookName();
        }
        return name == null ? "" : name;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String title = getTitle();
        if (title.length() == 0) {
            return;
        }
        float pad = 16 * getResources().getDisplayMetrics().density;
        paint.setColor(AppConfig.AppConfigHolder.nightMode ? 0xFF5C5C60 : 0xFF8A8070);
        CharSequence s = TextUtils.ellipsize(title, paint, getWidth() - 2 * pad, TextUtils.TruncateAt.END);
        // This baseline centres the text vertically, because ascent is negative.
        float base = getHeight() / 2f - (paint.ascent() + paint.descent()) / 2;
        canvas.drawText(s, 0, s.length(), pad, base, paint);
    }
}
