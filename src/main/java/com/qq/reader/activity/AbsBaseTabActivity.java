/*
 * Base activity for screens with a title bar, a sliding tab strip and a view pager of fragments.
 * onCreate sets the subclass layout, then initViews looks up the shared widgets and calls
 * setupContent, so the subclass fills tabs before the adapter and strip read it. TabPagerAdapter
 * builds one page per TabInfo entry and supplies tab views by delegating to createTabView, which
 * records each view in tabViews by position. refreshTabs rebinds everything after tabs changes,
 * and the adapter's state is saved and restored in the instance bundle under the key "adapter".
 */
package com.qq.reader.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.qq.reader.common.config.CommonConfig;
import com.qq.reader.common.widget.PagerSlidingTabStrip;
import com.qq.reader.lite.tgxcj.R;
import com.qq.reader.module.bookstore.qweb.TabInfo;
import com.qq.reader.module.bookstore.qweb.WebAdViewPager;
import com.qq.reader.module.bookstore.qweb.fragment.BaseFragment;

import java.util.ArrayList;

public abstract class AbsBaseTabActivity extends ReaderBaseActivity {
    /**
     * Filled by subclasses in setupContent; its size sets the pager's page count and decides
     * whether the tab row, line and shadow show.
     */
    protected ArrayList<TabInfo> tabs = new ArrayList<>();
    /**
     * Indexed by tab position; slots for tabs whose view has not been created yet hold null.
     */
    protected ArrayList<View> tabViews = new ArrayList<>();

    protected TextView titleView;
    protected ImageView backButton;

    protected View tabsLayout;

    protected PagerSlidingTabStrip tabStrip;
    protected View tabLine;
    protected WebAdViewPager viewPager;
    protected View topShadow;

    public AbsBaseTabActivity.TabPagerAdapter adapter;

    /**
     * Runs inside initViews after the widgets are found and before the adapter exists, so tabs
     * must be complete when it returns.
     */
    protected abstract void setupContent(Bundle savedInstanceState);

    protected abstract String getTitleText();

    /**
     * Returning 0 skips setContentView and initViews, leaving every view field and adapter null.
     */
    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // hardware acceleration is left off on the Meizu M040
        if (Build.VERSION.SDK_INT > 10 && !"Meizu_M040".equals(CommonConfig.deviceModel)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        int layoutId = getLayoutId();
        if (layoutId != 0) {
            setContentView(layoutId);
            initViews(savedInstanceState);
        }
    }

    protected void goBack() {
        finish();
    }

    private void initViews(Bundle savedInstanceState) {
        titleView = (TextView) findViewById(R.id.profile_header_title);
        backButton = (ImageView) findViewById(R.id.profile_header_left_back);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    goBack();
                }
            });
        }

        tabsLayout = findViewById(R.id.common_tab_tabs_layout);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.common_tab_tabs);
        tabStrip.setShouldExpand(true);
        tabLine = findViewById(R.id.common_tab__line);
        topShadow = findViewById(R.id.common_tab_top_shadow);
        viewPager = (WebAdViewPager) findViewById(R.id.common_tab_viewpager);

        // Must run before the tab count is read below, since the padding, adapter and visibility
        // all depend on tabs.
        setupContent(savedInstanceState);

        titleView.setText(getTitleText());
        if (tabs != null && tabs.size() > 0) {
            tabsLayout.setVisibility(View.VISIBLE);
            int tabCount = tabs.size();
            // side padding of the indicator line inside each tab
            int textViewPadding = CommonConfig.screenWidth / tabCount / 8;
            // For 2 or 3 tabs the padding instead centres a common_dp_80 text width in each tab:
            // 1080 px, 3 tabs and a 240 px width give (360 - 240) / 2 = 60 px.
            if (tabCount == 2 || tabCount == 3) {
                int tabTextWidth = getResources().getDimensionPixelOffset(R.dimen.common_dp_80);
                textViewPadding = (CommonConfig.screenWidth / tabCount - tabTextWidth) / 2;
            }
            tabStrip.setLineRightAndLeftPadding(textViewPadding, textViewPadding);
        }
        adapter = new AbsBaseTabActivity.TabPagerAdapter(this.getSupportFragmentManager());
        // Keeps up to two pages on each side of the current one alive, so switching between nearby
        // tabs does not rebuild their fragments.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);

        // With zero or one tab the strip, line and shadow are hidden; when the layout has no tabs
        // layout, the title bar view is stored instead and stays visible.
        if (tabs == null || tabs.size() <= 1) {
            tabLine.setVisibility(View.GONE);
            topShadow.setVisibility(View.GONE);
            if (tabsLayout == null) {
                tabsLayout = findViewById(R.id.common_titler);
            } else {
                tabsLayout.setVisibility(View.GONE);
            }
        }

        tabStrip.setViewPager(viewPager);
        tabStrip.setOnPageChangeListenerForTitle(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                            int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }
        });
    }

    protected class TabPagerAdapter extends com.qq.reader.module.bookstore.qweb.BaseFragmentPagerAdapter implements PagerSlidingTabStrip.TabViewProvider {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public View getTabView(int page) {
            return createTabView(page);
        }

        public int getCount() {
            return tabs == null ? 0 : tabs.size();
        }

        public BaseFragment getItem(int position) {
            return getFragment(position);
        }

        /**
         * Reuses the TabInfo's existing mFragment when set, otherwise creates one through the
         * class's no-argument constructor; arguments and title are applied on every call either
         * way.
         */
        private BaseFragment getFragment(int position) {
            BaseFragment fragment = null;
            TabInfo info = tabs.get(position);
            if (info != null) {
                Class<?> clz = info.cls;
                fragment = info.mFragment;
                if (fragment == null) {
                    try {
                        fragment = (BaseFragment) clz.newInstance();
                    } catch (InstantiationException e1) {
                        e1.printStackTrace();
                    } catch (IllegalAccessException e1) {
                        e1.printStackTrace();
                    }
                }
                fragment.setHashArguments(info.args);
                fragment.setTitle(info.title);
            }
            return fragment;
        }
    }

    /**
     * Subclasses return true to colour the selected tab's text; by default the layout's colour is
     * kept.
     */
    public boolean isHighlightSelected() {
        return false;
    }

    /**
     * Inflates a new view on each call and stores it at its position: with tabViews size 1 and
     * position 3, nulls are appended until the size is 4, then index 3 is set.
     */
    public View createTabView(int position) {
        TabInfo info = tabs.get(position);
        View tabView = getLayoutInflater().inflate(R.layout.profileaccount_tab_item, null);
        TextView title = (TextView) tabView.findViewById(R.id.tab_text);
        title.setText(info.title);

        if (tabViews.size() > position) {
            tabViews.set(position, tabView);
        } else {
            while(tabViews.size() <= position) {
                tabViews.add(null);
            }
            tabViews.set(position, tabView);
        }

        // Colour is chosen from the pager's current item at creation time only; later page changes
        // do not recolour these views here.
        if (isHighlightSelected()) {
            if (viewPager.getCurrentItem() == position) {
                title.setTextColor(getResources().getColor(R.color.textcolor_blue));
            } else {
                title.setTextColor(getResources().getColor(R.color.textcolor_black));
            }
        }
        return tabView;
    }


    /**
     * Resetting the adapter makes the pager drop its cached page count and reread tabs; the strip
     * is then told to rebuild its tab views. Unlike initViews, this does not change tabsLayout
     * visibility.
     */
    public void refreshTabs() {
        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        if (tabStrip != null) {
            tabStrip.notifyDataSetChanged();
        }
        updateTabLineVisibility();
    }

    private void updateTabLineVisibility() {
        if (tabs == null || tabs.size() <= 1) {
            tabLine.setVisibility(View.GONE);
            topShadow.setVisibility(View.GONE);
        } else {
            // With two or more tabs, the strip decides whether the divider line and shadow are
            // shown.
            if (tabStrip.shouldHideLine()) {
                tabLine.setVisibility(View.GONE);
                topShadow.setVisibility(View.GONE);
            } else {
                tabLine.setVisibility(View.VISIBLE);
                topShadow.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (adapter != null) {
            // Lets the adapter's fragment state survive recreation; the matching read is in
            // onRestoreInstanceState.
            outState.putParcelable("adapter", adapter.saveState());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate, so adapter already exists whenever the layout id was non-zero.
        Parcelable stateParcel = savedInstanceState.getParcelable("adapter");
        if (adapter != null) {
            adapter.restoreState(stateParcel, null);
        }
    }

    /**
     * Uses the adapter's lookup for the pager's current index; requires initViews to have run.
     */
    public Fragment getCurrentFragment(){
        return adapter.getFragmentAt(viewPager.getCurrentItem());
    }
}
