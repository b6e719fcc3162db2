/*
 * Builds a horizontally scrolling tab row for a ViewPager and keeps it in step with the pager.
 * setViewPager turns each adapter page title into a TextView in tabStrip and registers a page
 * listener. While the pager scrolls, that listener moves the strip's indicator through setScroll
 * and scrolls the row through scrollToTab. When a page is selected, the listener marks only that
 * tab selected. Clicks on the tabs go to one shared TabClickListener that holds this layout.
 */
package com.lorvalix.view.base.comps;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dialog.TabClickListener;
import app.dialog.TabIndicatorView;

/**
 * A scrollable row of tab titles over a ViewPager, with an indicator bar under the current tab
 * that follows the pager while it scrolls. The tabs are the strip's children, one per page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * The screen object the indicator reads its colour from.
     */
    public interface TabHook {
    }

    /**
     * The scroll view's only child. Its children are the tabs, in page order.
     */
    public final TabIndicatorView tabStrip;
    public ViewPager pager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // fillViewport stretches the strip to the full width when the tabs are narrower than the
        // screen.
        setFillViewport(true);
        tabStrip = new TabIndicatorView(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setHook(TabHook hook) {
        tabStrip.setHook(hook);
    }

    /**
     * Builds one tab per page from the adapter's page titles and follows the pager from now on.
     */
    public void setViewPager(ViewPager viewPager) {
        // Old tabs are removed before the null check, so a null pager leaves an empty row.
        tabStrip.removeAllViews();
        pager = viewPager;
        if (viewPager == null) {
            return;
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Guards against pages reported beyond the tabs that were built, for example when
                // the adapter grew after setViewPager.
                if (position < tabStrip.getChildCount()) {
                    // For example, position 1 with offset 0.5 puts the indicator halfway between
                    // tab 1 and tab 2, and scrollToTab moves the row by the same share.
                    tabStrip.setScroll(position, positionOffset);
                    scrollToTab(position, positionOffset);
                }
            }

            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < tabStrip.getChildCount(); i++) {
                    // Exactly one tab ends up selected, or none when the position has no tab.
                    tabStrip.getChildAt(i).setSelected(i == position);
                }
            }
        });

        PagerAdapter adapter = viewPager.getAdapter();
        TabClickListener clickListener = new TabClickListener(this);
        // A pager without an adapter gets no tabs. The indicator is still placed at the current
        // item.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setAllCaps(true);
            // 16 dp converted to pixels, for example 32 px at density 2.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                    getResources().getDisplayMetrics());
            tab.setPadding(padding, padding, padding, padding);
            tab.setText(adapter.getPageTitle(i));
            tab.setOnClickListener(clickListener);
            tab.setSelected(i == viewPager.getCurrentItem());
            // A width of 0 with weight 1 gives every tab an equal share of the strip's width.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // Places the indicator on the current page without waiting for the first scroll event.
        tabStrip.setScroll(viewPager.getCurrentItem(), 0f);
    }

    /**
     * Keeps the tab being scrolled to in view, scrolled in by the share the pager has moved.
     */
    public void scrollToTab(int position, float positionOffset) {
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            // For example, a tab at left 300 with width 200 and offset 0.25 scrolls to x 350.
            // HorizontalScrollView clamps the value to its scroll range.
            scrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()), 0);
        }
    }
}
