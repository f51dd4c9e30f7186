/*
 * Tracks one page turn on a target view and asks that view to redraw, while the view reads the
 * current value each frame through computeProgress. A turn either starts as an animation, or is
 * dragged by hand with setDrag and then released into an animation. It ends through finish, which
 * fires the listener, or through abort, which does not. The animation ends when the posted endTask
 * fires, because computeProgress only stops at the target value and keeps requesting frames. Every
 * entry point first removes any pending endTask, so the timer of an old turn cannot end a new one.
 */
package com.qq.reader.view.animation;

import android.os.SystemClock;
import android.view.View;

/**
 * Page-turn transition of the top page: direction (1 next, -1 previous), progress 0..1 and the
 * style (0 none, 1 cover, 2 slide). Dragging sets the progress by hand; scrolling animates it.
 */
public class AnimationProvider {

    public enum Mode {
        NoScrolling, ManualScrolling, AnimatedScrollingForward, AnimatedScrollingBackward, ForceScrolling
    }

    public interface Listener {
        /** The turn ended at progress 1 (completed) or 0 (cancelled). */
        void onAnimationEnd(int direction, boolean completed);
    }

    public static final int STYLE_NONE = 0, STYLE_COVER = 1, STYLE_SLIDE = 2;

    private final View target;
    private Listener listener;
    private Mode mode = Mode.NoScrolling;
    private int style = STYLE_SLIDE;
    private boolean animating, dragging;
    private int direction;
    /**
     * from and to bound the running animation; progress is the last value that was computed or set
     * by a drag.
     */
    private float from, to, progress;
    private long startTime;
    private int duration;
    private float touchX, touchY;

    private final Runnable endTask = new Runnable() {
        public void run() {
            finish();
        }
    };

    public AnimationProvider(View target) {
        this.target = target;
    }

    public void setListener(Listener l) {
        listener = l;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public int getStyle() {
        return style;
    }

    public void setTouchPoint(float x, float y) {
        touchX = x;
        touchY = y;
    }

    /** Turn from the touch point: dx < 0 moves forward (next page), dx > 0 backward. */
    public void startAnimatedScrolling(int x, int y, int dx, int dy, Mode mode, int durationMs) {
        // Always animates the full turn from 0 to 1, and only the sign of dx matters: dx = -30
        // gives direction 1, while dx = 0 counts as backward (-1).
        start(dx < 0 ? 1 : -1, 0f, 1f, mode, durationMs);
    }

    /** Finger drag: shows the turn in the given direction at a fixed progress. */
    public void setDrag(int dir, float p) {
        // A drag that interrupts a running animation takes over from it; the animation's timer is
        // cancelled so it cannot end the drag.
        target.removeCallbacks(endTask);
        animating = false;
        dragging = true;
        direction = dir;
        mode = Mode.ManualScrolling;
        // Clamped to 0..1, so p = 1.3 is shown as 1.
        progress = Math.max(0f, Math.min(1f, p));
        target.invalidate();
    }

    /** Animates the dragged turn to its end (complete) or back to its start. */
    public void release(boolean complete, int durationMs) {
        float end = complete ? 1f : 0f;
        // The duration is scaled by the distance left to travel. Releasing at 0.25 with 300 ms
        // runs 0.75 × 300 = 225 ms to complete, or 75 ms to cancel. Only a completed forward turn
        // uses AnimatedScrollingForward; a completed backward turn and every cancel use
        // AnimatedScrollingBackward.
        start(direction, progress, end, complete && direction > 0 ? Mode.AnimatedScrollingForward
                : Mode.AnimatedScrollingBackward, (int) (durationMs * Math.abs(end - progress)));
    }

    private void start(int dir, float a, float b, Mode m, int durationMs) {
        target.removeCallbacks(endTask);
        direction = dir;
        from = a;
        to = b;
        progress = a;
        mode = m;
        dragging = false;
        animating = true;
        duration = durationMs;
        startTime = SystemClock.uptimeMillis();
        // With no animation style, or a duration of zero, the turn ends at once and the listener
        // is still told. For example, releasing a drag that is already at 1 toward completion
        // finishes immediately as completed.
        if (style == STYLE_NONE || duration <= 0) {
            finish();
            return;
        }
        // The animation ends when this timer fires, even if no frame calls computeProgress.
        target.postDelayed(endTask, duration);
        target.invalidate();
    }

    /** Progress now (advances while animating and asks for the next frame). */
    public float computeProgress() {
        if (animating) {
            // Applies the ease-out curve 1-(1-t)²: halfway through the time (t = 0.5) a turn from
            // 0 to 1 reads 0.75.
            float t = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) duration);
            progress = from + (to - from) * (1 - (1 - t) * (1 - t));
            // Keeps requesting frames while animating, including after t reaches 1, until endTask
            // stops the animation.
            target.postInvalidateOnAnimation();
        }
        return progress;
    }

    public boolean isRunning() {
        return animating;
    }

    /** Animating or being dragged. */
    public boolean isActive() {
        return animating || dragging;
    }

    public int getDirection() {
        return direction;
    }

    /** Ends the turn at its target at once and tells the listener. */
    public void finish() {
        target.removeCallbacks(endTask);
        if (!animating && !dragging) {
            return;
        }
        // An animation counts as completed when it was heading to 1. A drag finished directly
        // counts as completed from progress 0.5 up, so 0.5 completes and 0.49 does not.
        boolean completed = animating ? to >= 1f : progress >= 0.5f;
        int dir = direction;
        // The state is reset before the listener runs, so a listener that starts the next turn is
        // not undone by this one.
        abort();
        if (listener != null) {
            listener.onAnimationEnd(dir, completed);
        }
    }

    /** Drops the turn without telling the listener. */
    public void abort() {
        target.removeCallbacks(endTask);
        animating = dragging = false;
        mode = Mode.NoScrolling;
        // Clearing from and to along with progress means computeProgress, which only moves while
        // animating, returns 0 afterwards.
        progress = from = to = 0;
        target.invalidate();
    }
}
