/*
 * Plain ViewPager subclass with no behaviour of its own; both constructors only pass their
 * arguments up to ViewPager.
 */
package com.qq.reader.module.bookstore.qweb;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of a tab screen.
 */
public class WebAdViewPager extends ViewPager {
    public WebAdViewPager(Context context) {
        super(context);
    }

    public WebAdViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
