/*
 * Wraps an Android Toast so that callers on any thread can show, retext or cancel it. Every
 * operation on the Toast goes through runOnMain. The Toast is created lazily on the first show and
 * reused afterwards, and toastLength maps the requested duration onto the two lengths Toast
 * supports.
 */
package com.qq.reader.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Toast that may be made and shown from any thread; duration 0/1 = short/long, larger = ms. */
public class ReaderToast {
    /**
     * A static handler on the main looper, shared by all instances, that carries work posted from
     * other threads.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final Context context;
    private final int duration;
    private CharSequence text;
    private Toast toast;

    private ReaderToast(Context context, CharSequence text, int duration) {
        // Only the application context is kept, so a toast that outlives its screen does not hold
        // on to an activity.
        this.context = context.getApplicationContext();
        this.text = text;
        this.duration = duration;
    }

    public static ReaderToast makeText(Context context, CharSequence text, int duration) {
        return new ReaderToast(context, text, duration);
    }

    public static ReaderToast makeText(Context context, int textRes, int duration) {
        return new ReaderToast(context, context.getString(textRes), duration);
    }

    private int toastLength() {
        if (duration == Toast.LENGTH_SHORT || duration == Toast.LENGTH_LONG) {
            return duration;
        }
        // Any other value counts as milliseconds: 3000 becomes LENGTH_LONG, while 2000 or exactly
        // 2500 becomes LENGTH_SHORT.
        return duration > 2500 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
    }

    public void setText(String s) {
        // Only changes the stored text; it reaches the screen on the next show.
        text = s;
    }

    public void show() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // The first show creates the Toast with the current text, and later shows only
                // swap the text on that same object.
                if (toast == null) {
                    toast = Toast.makeText(context, text, toastLength());
                } else {
                    toast.setText(text);
                }
                toast.show();
            }
        });
    }

    public void cancel() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // A cancel that arrives before any show finds no Toast and does nothing.
                if (toast != null) {
                    toast.cancel();
                }
            }
        });
    }

    private static void runOnMain(Runnable r) {
        // On the main thread the work runs inline and takes effect immediately; from other threads
        // it is posted and runs later, in the order the calls were made.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            MAIN.post(r);
        }
    }
}
