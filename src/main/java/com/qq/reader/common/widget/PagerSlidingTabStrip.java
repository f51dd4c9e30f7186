/*
 * Builds one child view per adapter page in a horizontal LinearLayout and draws the indicator line
 * itself in onDraw. setViewPager registers a page-change listener that keeps currentPosition and
 * currentOffset in step with paging, updates the selected tab and forwards every event to the
 * optional title listener; onDraw reads those two fields to place the line. Tabs are built only in
 * notifyDataSetChanged, so the pager needs its adapter before setViewPager, and this must be
 * called again whenever the pages change.
 */
package com.qq.reader.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.reader.lite.tgxcj.R;

/**
 * A row of tabs for a ViewPager with an indicator line under the current tab that follows the
 * paging. Tab views come from the adapter when it is a TabViewProvider, else its page titles.
 */
public class PagerSlidingTabStrip extends LinearLayout {

    /** Supplies the view of each tab. */
    public interface TabViewProvider {
        View getTabView(int position);
    }

    private ViewPager pager;
    /**
     * An optional second listener: the strip keeps its own listener on the pager and forwards each
     * event here.
     */
    private ViewPager.OnPageChangeListener titleListener;
    private boolean shouldExpand;
    private int lineLeftPadding;
    private int lineRightPadding;
    private int currentPosition;
    private float currentOffset;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 2 dp in pixels, rounded: at density 3 it is 6, and at 1.5 it is 3 (3.5 truncated).
     */
    private final int lineHeight;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // LinearLayout skips onDraw by default, so without this the line would never be drawn.
        setWillNotDraw(false);
        linePaint.setColor(context.getResources().getColor(R.color.textcolor_blue));
        lineHeight = (int) (2 * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** True: the tabs share the whole width equally. */
    public void setShouldExpand(boolean expand) {
        shouldExpand = expand;
        // Layout params are made only when tabs are built, so existing tabs change at the next
        // notifyDataSetChanged.
        requestLayout();
    }

    /** Insets of the indicator line inside its tab. */
    public void setLineRightAndLeftPadding(int left, int right) {
        lineLeftPadding = left;
        lineRightPadding = right;
        invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                // position is the left of the two pages on screen, and offset, in [0, 1), is how
                // far paging has moved toward the next one; onDraw interpolates with both.
                currentPosition = position;
                currentOffset = offset;
                invalidate();
                if (titleListener != null) {
                    titleListener.onPageScrolled(position, offset, offsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                updateSelection(position);
                if (titleListener != null) {
                    titleListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // When scrolling settles, the offset is reset and the position is taken from the
                // pager, so the line ends exactly under the current tab.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    currentPosition = pager.getCurrentItem();
                    currentOffset = 0;
                    invalidate();
                }
                if (titleListener != null) {
                    titleListener.onPageScrollStateChanged(state);
                }
            }
        });
        notifyDataSetChanged();
    }

    /** Page changes are passed on to this listener too. */
    public void setOnPageChangeListenerForTitle(ViewPager.OnPageChangeListener listener) {
        // This can be set before or after setViewPager, because the forwarder reads the field at
        // each event.
        titleListener = listener;
    }

    /** Rebuilds the tabs from the pager's adapter. */
    public void notifyDataSetChanged() {
        // Old tabs are removed first, so repeated calls do not duplicate them. A missing pager or
        // adapter leaves the strip empty.
        removeAllViews();
        PagerAdapter adapter = pager == null ? null : pager.getAdapter();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab;
            if (adapter instanceof TabViewProvider) {
                tab = ((TabViewProvider) adapter).getTabView(i);
            } else {
                TextView text = new TextView(getContext());
                text.setText(adapter.getPageTitle(i));
                text.setGravity(Gravity.CENTER);
                tab = text;
            }
            final int position = i;
            tab.setFocusable(true);
            // Each listener captures its own position. Tapping a tab pages the pager, and the page
            // listener then updates the selection.
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            // Expanded tabs get width 0 and weight 1 so they split the width equally; otherwise
            // each tab is as wide as its content.
            LayoutParams lp = shouldExpand
                    ? new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            addView(tab, lp);
        }
        // Starts at the pager's current page with no offset, so the line appears under it before
        // any scrolling.
        currentPosition = pager.getCurrentItem();
        currentOffset = 0;
        updateSelection(currentPosition);
    }

    /** The line under the strip is not needed with fewer than two tabs. */
    public boolean shouldHideLine() {
        return getChildCount() <= 1;
    }

    /**
     * Marks exactly one child as selected so the tab views' state-dependent drawables and colors
     * follow it; a position out of range selects none.
     */
    private void updateSelection(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws nothing when there are no tabs or the position points past the last tab, e.g.
        // after the adapter shrank.
        if (getChildCount() == 0 || currentPosition >= getChildCount()) {
            return;
        }
        View tab = getChildAt(currentPosition);
        float left = tab.getLeft();
        float right = tab.getRight();
        // between two tabs the line slides in proportion to the paging offset
        if (currentOffset > 0f && currentPosition < getChildCount() - 1) {
            View next = getChildAt(currentPosition + 1);
            // Example: tab 0 spans 0-100, tab 1 spans 100-250 and the offset is 0.4: left =
            // 0.4*100 + 0.6*0 = 40, right = 0.4*250 + 0.6*100 = 160.
            left = currentOffset * next.getLeft() + (1f - currentOffset) * left;
            right = currentOffset * next.getRight() + (1f - currentOffset) * right;
        }
        left += lineLeftPadding;
        right -= lineRightPadding;
        // Paddings that leave no width fall back to the full tab width, e.g. a 60-pixel tab with
        // 40 on each side.
        if (right <= left) {
            left = tab.getLeft();
            right = tab.getRight();
        }
        int h = getHeight();
        // The line fills the bottom lineHeight pixels of the strip.
        canvas.drawRect(left, h - lineHeight, right, h, linePaint);
    }
}
