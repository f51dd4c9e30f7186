/*
 * Custom view drawing one footer row: progress text on the left, a battery icon and the clock on
 * the right, and footInfo ellipsized in the space between. It redraws every 30 seconds while
 * attached and on each page change, when it also invalidates the header. Reading time is measured
 * with elapsedRealtime between startTiming and stopTiming, and a handler-posted runnable sends the
 * elapsed seconds every REPORT_MS, restarting the session clock each time. init has to run before
 * startTiming, because without a handler no report is scheduled.
 */
package com.qq.reader.module.readpage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.qq.reader.appconfig.AppConfig;
import com.qq.reader.readengine.kernel.BookCore;
import com.qq.reader.view.PageHeader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Footer of the page (R.id.pagefooter): progress, chapter/book name, time and battery; read-time timing. */
public class PageFooter extends View implements ReaderPageSwither.PageChangeListener {
    /** Reading time is reported (message 1234, arg1 seconds) every this many ms. */
    static final long REPORT_MS = 5 * 60 * 1000L;

    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private BookCore bookCore;
    private PageHeader header;
    private Handler handler;
    private String footInfo = "";
    private int type = 2;
    private int battery = 100;
    /**
     * sessionStart marks the start of the span now being measured; sessionTime holds the span
     * length that stopTiming froze.
     */
    private long sessionStart, sessionTime;
    private boolean timing;

    private final Runnable tick = new Runnable() {
        public void run() {
            invalidate();
            // Reschedules itself every 30 s so the clock text stays current; onDetachedFromWindow
            // removes it.
            postDelayed(this, 30 * 1000L);
        }
    };

    private final Runnable report = new Runnable() {
        public void run() {
            if (!timing) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            // Only the span since the last report or start is sent, and the start is then reset,
            // so each message carries new seconds only; for example, 300000 ms gives arg1 300.
            long ms = now - sessionStart;
            sessionStart = now;
            if (handler != null) {
                Message msg = handler.obtainMessage(1234);
                msg.arg1 = (int) (ms / 1000);
                handler.sendMessage(msg);
            }
            handler.postDelayed(this, REPORT_MS);
        }
    };

    public PageFooter(Context context) {
        this(context, null);
    }

    public PageFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Text size is 12 dp converted to pixels.
        paint.setTextSize(12 * context.getResources().getDisplayMetrics().density);
        line.setStyle(Paint.Style.STROKE);
    }

    public void init(Context context, int width, int height, BookCore core, PageHeader header, Handler handler) {
        this.bookCore = core;
        this.header = header;
        this.handler = handler;
        if (header != null) {
            header.setBookCore(core);
        }
        invalidate();
    }

    /**
     * ReaderPageSwither.setPageChangeListener reads this once, so it returns null until init has
     * run.
     */
    Handler getReaderHandler() {
        return handler;
    }

    public void setBattery(int level, int scale) {
        // Level becomes a percentage clamped to 0..100 using integer division; for example, level
        // 45 of scale 50 gives 90, and a non-positive scale shows 0.
        battery = scale > 0 ? Math.max(0, Math.min(100, level * 100 / scale)) : 0;
        invalidate();
    }

    public int getBattery() {
        return battery;
    }

    public void setFootInfo(String info) {
        footInfo = info == null ? "" : info;
        invalidate();
    }

    /** 1 = auto reading, 2 = normal */
    public void setType(int type) {
        this.type = type;
        invalidate();
    }

    public void startTiming() {
        sessionStart = SystemClock.elapsedRealtime();
        sessionTime = 0;
        timing = true;
        if (handler != null) {
            // Removing first keeps a single pending report when startTiming is called again.
            handler.removeCallbacks(report);
            handler.postDelayed(report, REPORT_MS);
        }
    }

    public void stopTiming() {
        if (timing) {
            // Freezes the span so getReadingTime keeps returning it after the stop.
            sessionTime = SystemClock.elapsedRealtime() - sessionStart;
        }
        timing = false;
        if (handler != null) {
            handler.removeCallbacks(report);
        }
    }

    /** Milliseconds read since the last report or start, up to stopTiming (or now). */
    public long getReadingTime() {
        return timing ? SystemClock.elapsedRealtime() - sessionStart : sessionTime;
    }

    /** Left text of the footer: the reading progress, or the auto-read mark. */
    public String getProgressText() {
        if (type == 1) {
            return "自动阅读";
        }
        if (bookCore == null || bookCore.getInput() == null) {
            return "";
        }
        // Progress is clamped to 0..1 and shown with one decimal and a dot; for example, 0.4567
        // gives 45.7%.
        return String.format(Locale.US, "%.1f%%", Math.max(0, Math.min(1, bookCore.getProgress())) * 100);
    }

    @Override
    public void onPageChanged(ReaderPageSwither switcher) {
        invalidate();
        if (header != null) {
            header.invalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(tick);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(tick);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float d = getResources().getDisplayMetrics().density;
        int color = AppConfig.AppConfigHolder.nightMode ? 0xFF5C5C60 : 0xFF8A8070;
        paint.setColor(color);
        line.setColor(color);
        // The baseline centres the text vertically: ascent is negative, so subtracting half of
        // ascent plus descent puts the baseline below the middle.
        float pad = 16 * d, base = getHeight() / 2f - (paint.ascent() + paint.descent()) / 2;
        String left = getProgressText();
        canvas.drawText(left, pad, base, paint);
        // battery body, cap and level
        float bw = 20 * d, bh = 9 * d, right = getWidth() - pad, top = getHeight() / 2f - bh / 2;
        canvas.drawRect(right - bw, top, right - 2 * d, top + bh, line);
        canvas.drawRect(right - 2 * d, top + bh / 3, right, top + bh * 2 / 3, line);
        // FILL is used only for the level bar and is switched back after it, so the outlines drawn
        // on the next pass stay STROKE.
        line.setStyle(Paint.Style.FILL);
        // Fill width scales with battery inside a 1 dp inset; for example, at 50 with density 2
        // the bar is (40 - 8) * 0.5 = 16 px wide.
        canvas.drawRect(right - bw + d, top + d, right - bw + d + (bw - 4 * d) * battery / 100f, top + bh - d, line);
        line.setStyle(Paint.Style.STROKE);
        String time = timeFormat.format(new Date());
        // The time is right-aligned 6 dp to the left of the battery.
        float tx = right - bw - 6 * d - paint.measureText(time);
        canvas.drawText(time, tx, base, paint);
        // The middle text gets the gap between progress and time, less 12 dp on each side, and is
        // centred in it; when that gap is empty or negative nothing is drawn.
        float l = pad + paint.measureText(left) + 12 * d, r = tx - 12 * d;
        if (r > l && !TextUtils.isEmpty(footInfo)) {
            CharSequence s = TextUtils.ellipsize(footInfo, paint, r - l, TextUtils.TruncateAt.END);
            canvas.drawText(s, 0, s.length(), (l + r - paint.measureText(s, 0, s.length())) / 2, base, paint);
        }
    }
}
