/*
 * Turns off the pager's own touch handling, so pages change only through setCurrentItem.
 */
package com.lorvalix.view.base.comps;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A pager that only changes pages when told to (setCurrentItem); swipes go to the page content.
 */
public class NonSwipeAbleViewPager extends ViewPager {

    public NonSwipeAbleViewPager(Context context) {
        super(context);
    }

    public NonSwipeAbleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never claims a gesture, so touches always reach the page's children.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Ignores touches that reach the pager itself, so it never drags between pages.
        return false;
    }
}
