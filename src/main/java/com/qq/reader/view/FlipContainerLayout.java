/*
 * Reader content container built on FlipLayout: the provider's view is the current view, and an
 * optional right view slides in over rightSize pixels. The provider also decides whether a drag
 * may start from the current view. The setters replace or detach the previous child and request a
 * new layout where sizing or placement depends on the new value.
 */
package com.qq.reader.view;

import android.content.Context;
import android.view.View;

/** Content view of the reader: the reader view (current) and the end pager (right view). */
public class FlipContainerLayout extends FlipLayout {

    public interface CurrentViewProvider {
        boolean isCurrentViewEnable();

        boolean isRightViewShown();

        View getCurrentView();
    }

    /**
     * Optional. While it is null, the current view counts as enabled for dragging.
     */
    private CurrentViewProvider provider;

    public FlipContainerLayout(Context context) {
        super(context);
    }

    /** Adds the provider's view at once (the activity looks views up right after setContentView). */
    public void setCurrentView(CurrentViewProvider p) {
        provider = p;
        // The previous current view is removed before the replacement is attached, so at most one
        // current view is ever a child.
        if (currentView != null) {
            removeView(currentView);
        }
        // A null provider leaves no current view, and dragging from the closed state is then
        // refused in startDrag.
        currentView = p == null ? null : p.getCurrentView();
        if (currentView != null) {
            if (currentView.getParent() != null) {
                ((android.view.ViewGroup) currentView.getParent()).removeView(currentView);
            }
            // Detached from any former parent first, since a view can have only one parent. It is
            // inserted at index 0 so that it is drawn beneath the right view.
            addView(currentView, 0);
        }
    }

    public void setRightView(View v) {
        if (rightView != null) {
            removeView(rightView);
        }
        // Appended after the current view, so it draws on top while sliding in.
        rightView = v;
        if (v != null) {
            if (v.getParent() != null) {
                ((android.view.ViewGroup) v.getParent()).removeView(v);
            }
            addView(v);
        }
    }

    public void setRightSize(int px) {
        // Measurement and the open offset depend on this width; a value of 0 or less makes the
        // right view span the full layout width.
        rightSize = px;
        requestLayout();
    }

    /** true: the right view slides over a resting current view; false: both move. */
    public void setIsSideFlip(boolean side) {
        sideFlip = side;
        requestLayout();
    }

    public void setRightViewFilpEnable(boolean enable) {
        // Only gates starting a drag from the closed state. expand() and flip() still open the
        // right view.
        rightEnabled = enable;
    }

    @Override
    protected boolean isCurrentViewEnabled() {
        // The provider can veto drags on the current view, for example while its content is busy.
        return provider == null || provider.isCurrentViewEnable();
    }
}
