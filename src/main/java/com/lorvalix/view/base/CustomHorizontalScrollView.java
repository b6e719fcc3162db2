/*
 * A horizontal scroller that, once a scroll is pinned at its left or right limit, lets its parent
 * take over touch handling again.
 */
package com.lorvalix.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class CustomHorizontalScrollView extends HorizontalScrollView {
    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // clampedX means the horizontal scroll could go no further in that direction.
        if (clampedX == true) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
    }
}
