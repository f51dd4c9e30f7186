/*
 * Lays out a full-size current view and a right view whose left edge sits at width minus offset,
 * where offset runs from 0 (closed) to the right view's width (open). The offset changes through
 * finger drags in the touch handlers or through animateTo() for expand, collapse and flip. Every
 * change goes through setOffset, which clamps the value, relays out and reports progress, and
 * settle() sends the final shown and finish callbacks. resetFlip() jumps straight to closed
 * without any animation callbacks.
 */
package com.qq.reader.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Two-view layout: the current view and a right view that is dragged (or flipped) in from the
 * right edge over a width of rightSize. State 101 = current view shown, 102 = right view shown.
 */
public class FlipLayout extends ViewGroup {

    public interface FlipListener {
        void onFlipLeft(float offset);

        void onFlipRight(float offset);

        void onFlipStart();

        void onRightViewOpening();

        void onFlipProgress(float offset);

        void onLeftViewShown();

        void onRightViewShown();

        void onFlipCancel();

        void onFlipFinish();
    }

    public interface TapListener {
        boolean canTap();
    }

    /**
     * STATE_MOVING means the offset lies strictly between closed and fully open.
     */
    public static final int STATE_LEFT = 101, STATE_RIGHT = 102, STATE_MOVING = 103;

    protected View currentView, rightView;
    /**
     * Width of the right view in pixels; 0 or less means the full layout width.
     */
    protected int rightSize;
    /**
     * With sideFlip the current view stays in place and is covered; otherwise it moves left by the
     * same offset.
     */
    protected boolean sideFlip, rightEnabled = true;
    /**
     * Pixels of the right view currently slid in, always kept between 0 and rightWidth().
     */
    private float offset;
    private FlipListener flipListener;
    private TapListener tapListener;
    private ValueAnimator animator;
    private final int touchSlop;
    /**
     * Touch position at ACTION_DOWN and the offset when the current drag began; finger movement is
     * applied relative to these.
     */
    private float downX, downY, startOffset;
    /**
     * tapOnCurrent marks a down on the visible part of the current view while the right view is
     * open, which turns the matching up into a collapse.
     */
    private boolean dragging, tapOnCurrent;

    public FlipLayout(Context context) {
        this(context, null);
    }

    public FlipLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setFlipListener(FlipListener l) {
        flipListener = l;
    }

    public void setOnTapListener(TapListener l) {
        tapListener = l;
    }

    protected boolean isCurrentViewEnabled() {
        return true;
    }

    private int rightWidth() {
        // Used for clamping, for the open target and for the release thresholds, so it must agree
        // with the width measured in onMeasure.
        return rightSize > 0 ? rightSize : getWidth();
    }

    public int getCurrentState() {
        // Any offset at or below 0 counts as closed, and any offset at or above the right width
        // counts as open.
        if (offset <= 0) {
            return STATE_LEFT;
        }
        return offset >= rightWidth() ? STATE_RIGHT : STATE_MOVING;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);
        if (currentView != null) {
            // Both children are measured exactly: the current view gets the whole layout, and the
            // right view gets rightSize (or the whole width) at full height.
            currentView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
        if (rightView != null) {
            int rw = rightSize > 0 ? rightSize : w;
            rightView.measure(MeasureSpec.makeMeasureSpec(rw, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l, h = b - t, off = (int) offset;
        if (currentView != null) {
            // Offset is truncated to whole pixels. With width 1000 and offset 300, the right view
            // spans 700..1000+, and without sideFlip the current view spans -300..700.
            int left = sideFlip ? 0 : -off;
            currentView.layout(left, 0, left + w, h);
        }
        if (rightView != null) {
            rightView.layout(w - off, 0, w - off + rightView.getMeasuredWidth(), h);
        }
    }

    private void setOffset(float o) {
        // Clamps to the valid range. For example, with a right width of 500, a drag asking for 620
        // gives 500 and one asking for -40 gives 0.
        offset = Math.max(0, Math.min(rightWidth(), o));
        requestLayout();
        if (flipListener != null) {
            flipListener.onFlipProgress(offset);
        }
    }

    /** Opens the right view. */
    public void expand() {
        animateTo(rightWidth());
    }

    /** Back to the current view. */
    public void collapse() {
        animateTo(0);
    }

    public void flip() {
        if (getCurrentState() == STATE_LEFT) {
            expand();
        } else {
            collapse();
        }
    }

    /** Shows the current view at once, without animation. */
    public void resetFlip() {
        // Cancelling triggers the animator's cancel flag, so the animation's end does not settle
        // after this jump.
        if (animator != null) {
            animator.cancel();
        }
        boolean wasOpen = offset > 0;
        // Set directly rather than through setOffset, so no onFlipProgress is sent. Only
        // onLeftViewShown follows, without onFlipFinish.
        offset = 0;
        requestLayout();
        if (wasOpen && flipListener != null) {
            flipListener.onLeftViewShown();
        }
    }

    private void animateTo(final float target) {
        // Opening is impossible without a right view, so the request is ignored. Closing is still
        // allowed.
        if (rightView == null && target > 0) {
            return;
        }
        // Cancelling an earlier animation leaves its offset where it stopped, and this animation
        // starts from there.
        if (animator != null) {
            animator.cancel();
        }
        // Already at the target: the shown and finish callbacks are sent without animating, so
        // callers still get a completion.
        if (offset == target) {
            settle(target);
            return;
        }
        if (flipListener != null) {
            flipListener.onFlipStart();
            // onRightViewOpening is sent only when starting from fully closed, not when reversing
            // a partly open state.
            if (offset == 0 && target > 0) {
                flipListener.onRightViewOpening();
            }
        }
        // Runs 300 ms from the current offset. Every frame goes through setOffset, so listeners
        // see progress as the view moves.
        animator = ValueAnimator.ofFloat(offset, target);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator a) {
                setOffset((Float) a.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // cancel() on an animator also delivers onAnimationEnd. This flag keeps a cancelled
            // run from snapping to its target and settling.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator a) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator a) {
                if (!cancelled) {
                    setOffset(target);
                    settle(target);
                }
            }
        });
        animator.start();
    }

    private void settle(float target) {
        if (flipListener == null) {
            return;
        }
        if (target > 0) {
            flipListener.onRightViewShown();
        } else {
            flipListener.onLeftViewShown();
        }
        flipListener.onFlipFinish();
    }

    /** Whether v or a child of it under (x, y) scrolls horizontally in the direction. */
    protected boolean canScroll(View v, boolean checkV, int direction, int x, int y) {
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children are checked from last to first, which matches drawing order with the
            // topmost child first. Coordinates are translated into each child's space as the
            // search goes down.
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View c = g.getChildAt(i);
                // Only visible children under the point are searched. Any descendant that can
                // scroll in the given direction claims the gesture.
                if (c.getVisibility() == VISIBLE && x >= c.getLeft() && x < c.getRight() && y >= c.getTop()
                        && y < c.getBottom() && canScroll(c, true, direction, x - c.getLeft(), y - c.getTop())) {
                    return true;
                }
            }
        }
        // The root passes checkV=false, so only its descendants are asked, not the root itself.
        return checkV && v.canScrollHorizontally(direction);
    }

    private boolean startDrag(float dx, float x, float y) {
        int state = getCurrentState();
        if (state == STATE_LEFT) {
            // From closed, only a leftward drag (dx<0) can open. It also needs the flag, a right
            // view, an enabled current view, and no content under the finger that can still scroll
            // to the right.
            if (dx >= 0 || !rightEnabled || rightView == null || !isCurrentViewEnabled() || currentView == null
                    || canScroll(currentView, false, 1, (int) x - currentView.getLeft(), (int) y)) {
                return false;
            }
        } else if (dx <= 0 || (rightView != null
                && canScroll(rightView, false, -1, (int) x - rightView.getLeft(), (int) y))) {
            // From open or partly open, only a rightward drag closes, unless content in the right
            // view under the finger can still scroll left.
            return false;
        }
        // The result is kept in dragging, which both touch handlers read; the return value is not
        // used by them.
        dragging = true;
        startOffset = offset;
        if (animator != null) {
            animator.cancel();
        }
        if (flipListener != null) {
            flipListener.onFlipStart();
            if (state == STATE_LEFT) {
                flipListener.onRightViewOpening();
            }
        }
        // Stops ancestors from taking over the gesture once this layout owns the drag.
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        float x = ev.getX(), y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                dragging = false;
                // while the right view is open, a tap on the visible current view goes back
                tapOnCurrent = getCurrentState() != STATE_LEFT && x < getWidth() - offset
                        && (tapListener == null || !tapListener.canTap());
                // Returning true takes the whole gesture away from the children, so the tap on the
                // uncovered current view reaches onTouchEvent and closes the right view.
                return tapOnCurrent;
            case MotionEvent.ACTION_MOVE: {
                float dx = x - downX;
                // A drag starts only when horizontal travel beats both the touch slop and the
                // vertical travel. With a slop of 8, dx=-20 and dy=5 starts one, while dx=-20 and
                // dy=30 does not.
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(y - downY)) {
                    startDrag(dx, downX, downY);
                }
                // Intercepting from this point on routes the rest of the gesture to onTouchEvent.
                return dragging;
            }
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = ev.getY();
                // Claims the gesture so that later moves and the up arrive here.
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = x - downX;
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    startDrag(dx, downX, downY);
                }
                if (dragging) {
                    // Moving the finger left (dx<0) increases the offset. From startOffset 0,
                    // dx=-120 opens the right view by 120px, subject to clamping.
                    setOffset(startOffset - dx);
                    if (flipListener != null) {
                        if (dx < 0) {
                            flipListener.onFlipLeft(offset);
                        } else {
                            flipListener.onFlipRight(offset);
                        }
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    float rw = rightWidth();
                    // Opening from closed needs more than a fifth of the width, and an open view
                    // stays open only above four fifths. With a width of 500, opening needs an
                    // offset above 100, and closing from 500 needs 400 or less.
                    boolean open = startOffset <= 0 ? offset > rw / 5 : offset > rw * 4 / 5;
                    // When the release ends in the same state the drag started from, listeners get
                    // onFlipCancel before the settling animation.
                    if (open == startOffset > 0 && flipListener != null) {
                        flipListener.onFlipCancel();
                    }
                    animateTo(open ? rw : 0);
                } else if (tapOnCurrent && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    // Only a real up collapses; a cancelled tap leaves the right view open.
                    collapse();
                }
                // Cleared on every up or cancel so that a stale tap cannot collapse the view on a
                // later gesture.
                tapOnCurrent = false;
                return true;
            default:
                return true;
        }
    }
}
