/*
 * Records each page's fragment as the pager creates and destroys them, and tracks the primary
 * page. State saving is replaced by a Bundle holding only that page index. restoreState stores the
 * index, and the next startUpdate posts a jump back to that page.
 */
package com.qq.reader.module.bookstore.qweb;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * Fragment pager adapter that knows its live fragments and saves the current page in its state.
 */
public abstract class BaseFragmentPagerAdapter extends FragmentPagerAdapter {
    /**
     * Filled by instantiateItem and emptied by destroyItem, so it holds only the pages the pager
     * currently keeps; other positions return null.
     */
    private final SparseArray<Fragment> fragments = new SparseArray<Fragment>();
    private int current;
    private int pendingItem = -1;

    public BaseFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /** The fragment created for that page, or null. */
    public Fragment getFragmentAt(int position) {
        return fragments.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        fragments.put(position, (Fragment) item);
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Updated on every setPrimaryItem call; this index is what saveState writes.
        current = position;
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public void startUpdate(final ViewGroup container) {
        super.startUpdate(container);
        // a restored page is selected once the pager lays out its pages
        if (pendingItem >= 0 && container instanceof ViewPager) {
            final int item = pendingItem;
            // The pending index is cleared before posting, so the jump happens only once.
            pendingItem = -1;
            container.post(new Runnable() {
                @Override
                public void run() {
                    // The index is checked against the count when the runnable runs, because the
                    // page count may have changed; an index out of range is dropped.
                    if (item < getCount()) {
                        ((ViewPager) container).setCurrentItem(item, false);
                    }
                }
            });
        }
    }

    @Override
    public Parcelable saveState() {
        // Only the page index is saved, e.g. page 2 gives a Bundle with "current" set to 2.
        Bundle state = new Bundle();
        state.putInt("current", current);
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state instanceof Bundle) {
            // A missing key gives -1, which startUpdate treats as no page to restore.
            pendingItem = ((Bundle) state).getInt("current", -1);
        }
    }
}
