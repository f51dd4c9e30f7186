/*
 * Creates the switcher's ReaderTextPageView, preferring the activity over the plain context as the
 * view's context when one was given.
 */
package com.qq.reader.module.readpage;

import android.app.Activity;
import android.content.Context;

/** Builds the page views of the switcher. */
public class PageViewFactory {
    private final Context context;
    private final Activity activity;

    public PageViewFactory(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    public ReaderTextPageView createPageView(ReaderPageSwither owner) {
        return new ReaderTextPageView(activity != null ? activity : context, owner);
    }
}
