/*
 * Moves a floating action button off the bottom edge while its list scrolls down and back while it
 * scrolls up. The coordinator calls onStartNestedScroll, which accepts vertical scrolls, and then
 * calls onNestedScroll, which picks slideOut or slideIn by the sign of the consumed distance and
 * by hidden. slideOut only marks the button hidden through its animation listener once the slide
 * ends. slideIn clears hidden at once.
 */
package com.lorvalix.view.base.comps;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.dialog.FabAnimatorListener;

/**
 * Slides the floating action button out below the screen while a list scrolls down and brings it
 * back when the list scrolls up. hidden is kept by FabAnimatorListener: true once the slide-out
 * has ended.
 */
public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {

    /**
     * Still false while a slide-out runs, so more downward scrolls during it restart slideOut
     * toward the same target, and an upward scroll during it does not call slideIn.
     */
    public boolean hidden;

    public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
                                       View directTargetChild, View target, int nestedScrollAxes, int type) {
        // Only vertical scrolls move the button.
        return (nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0
                || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes, type);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target,
                               int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
        // A positive dyConsumed means the list moved its content up, that is, the user scrolled
        // down.
        if (dyConsumed > 0 && !hidden && child.getVisibility() == View.VISIBLE) {
            slideOut(child);
        } else if (dyConsumed < 0 && hidden) {
            slideIn(child);
        }
    }

    public void slideOut(FloatingActionButton button) {
        // The button travels its own height plus its bottom margin. For example, a 56 px button
        // with a 16 px margin moves 72 px, which is just past the bottom edge.
        int margin = 0;
        ViewGroup.LayoutParams lp = button.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            margin = ((ViewGroup.MarginLayoutParams) lp).bottomMargin;
        }
        ViewCompat.animate(button)
                .translationY(button.getHeight() + margin)
                .setInterpolator(new FastOutSlowInInterpolator())
                .withLayer()
                .setListener(new FabAnimatorListener(this))
                .start();
    }

    public void slideIn(FloatingActionButton button) {
        // Visibility and hidden are reset before the animation starts, so a downward scroll during
        // the slide-in can slide the button out again straight away.
        button.setVisibility(View.VISIBLE);
        hidden = false;
        // setListener(null) clears the listener left on the view's shared animator by slideOut, so
        // the end of this slide-in does not mark the button hidden.
        ViewCompat.animate(button)
                .translationY(0)
                .setInterpolator(new FastOutSlowInInterpolator())
                .withLayer()
                .setListener(null)
                .start();
    }
}
