/*
 * Full-screen touch layer that takes every touch from its children and reports only the finger's
 * lift. A lift that moved farther than the touch slop in either axis first reports onFinish, and
 * every lift then reports onTouch with its position. release() drops the callback, after which
 * touches are swallowed silently.
 */
package com.qq.reader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/** First-use help layer over the page (R.id.helpScrollView): reports taps and swipes. */
public class HelpScrollLayout extends FrameLayout {

    public interface Callback {
        /** The layer was swiped away. */
        void onFinish();

        void onTouch(android.view.View v, float x, float y);
    }

    private Callback callback;
    private float downX, downY;
    private final int touchSlop;

    public HelpScrollLayout(Context context) {
        this(context, null);
    }

    public HelpScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setCallback(Callback cb) {
        callback = cb;
    }

    /** Drops the callback; the layer is being removed. */
    public void release() {
        callback = null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Children never receive touches; the layer handles them all.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // Claiming the down is needed for the matching up to arrive here.
                return true;
            case MotionEvent.ACTION_UP: {
                // Copied to a local so that a release() during onFinish does not stop the onTouch
                // call that follows.
                Callback cb = callback;
                if (cb == null) {
                    return true;
                }
                // Either axis counts. With a slop of 8, a lift 10px away from the down point
                // reports onFinish, while a lift 5px away does not.
                if (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop) {
                    cb.onFinish();
                }
                // Sent after a swipe too, so a swipe reports both onFinish and onTouch.
                cb.onTouch(this, ev.getX(), ev.getY());
                return true;
            }
            default:
                return true;
        }
    }
}
