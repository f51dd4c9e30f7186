/*
 * Draws a single-line strip with an ad title over a dark background and opens the ad's link on
 * tap. setAdvItem swaps the item and forces a new measure, so the strip is 36dp high with an item
 * and collapses to zero without one. bindActivity must be called before a tap can open anything.
 */
package com.qq.reader.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.qq.reader.cservice.adv.AdvItem;

/** Banner over the page bottom (R.id.push_msg) showing one ad's title; a tap opens its link. */
public class PageAdvertismentView extends View implements View.OnClickListener {
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bg = new Paint();
    private Activity activity;
    private AdvItem item;

    public PageAdvertismentView(Context context) {
        this(context, null);
    }

    public PageAdvertismentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The text size scales with screen density, so 13 becomes 26px at density 2.
        float d = context.getResources().getDisplayMetrics().density;
        paint.setTextSize(13 * d);
        paint.setColor(0xFFFFFFFF);
        bg.setColor(0xCC333333);
        setOnClickListener(this);
    }

    public void bindActivity(Activity a) {
        activity = a;
    }

    public void setAdvItem(AdvItem item) {
        this.item = item;
        requestLayout();
        invalidate();
    }

    public AdvItem getAdvItem() {
        return item;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width follows the parent, and the height request goes through resolveSize so that an
        // exact parent spec wins.
        int h = item == null ? 0 : (int) (36 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (item == null || TextUtils.isEmpty(item.getTitle())) {
            return;
        }
        float pad = 16 * getResources().getDisplayMetrics().density;
        canvas.drawRect(0, 0, getWidth(), getHeight(), bg);
        // The title is cut with an ellipsis to the width left after 16dp of padding on each side.
        CharSequence s = TextUtils.ellipsize(item.getTitle(), paint, getWidth() - 2 * pad, TextUtils.TruncateAt.END);
        // Centres the baseline vertically: ascent is negative, so subtracting half of ascent plus
        // descent moves the text down by half its height.
        canvas.drawText(s, 0, s.length(), pad, getHeight() / 2f - (paint.ascent() + paint.descent()) / 2, paint);
    }

    @Override
    public void onClick(View v) {
        if (item == null || TextUtils.isEmpty(item.getLinkUrl()) || activity == null) {
            return;
        }
        // The strip is hidden before launching and stays hidden even when no app handles the link.
        setVisibility(INVISIBLE);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLinkUrl())));
        } catch (Exception e) {
            Log.w("PageAdv", "no handler for " + item.getLinkUrl());
        }
    }
}
