/*
 * Shows a hint with an arrow on the side set by setTextWithDirection. animateArrow uses the same
 * direction field to move the view a few times along that arrow.
 */
package com.lorvalix.view.base.comps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

/**
 * A hint text with an arrow on one side pointing at the control it explains; the arrow can be
 * animated to draw the eye.
 */
public class TipsView extends TextView {

    public enum Direction { LEFT, RIGHT, UP, DOWN }

    /**
     * Defaults to RIGHT, so animateArrow called before setTextWithDirection moves the view to the
     * right.
     */
    public Direction direction = Direction.RIGHT;

    public TipsView(Context context) {
        super(context);
    }

    public TipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the text with an arrow character on the side the tip points to.
     */
    public void setTextWithDirection(int resId, Direction direction) {
        this.direction = direction;
        String text = getResources().getString(resId);
        // The arrow goes before the text for LEFT and UP and after it for RIGHT and DOWN. DOWN is
        // the default branch.
        switch (direction) {
            case LEFT:
                setText("\u2190 " + text);
                break;
            case RIGHT:
                setText(text + " \u2192");
                break;
            case UP:
                setText("\u2191 " + text);
                break;
            default:
                setText(text + " \u2193");
                break;
        }
    }

    /**
     * Nudges the view back and forth along the arrow's direction, a few times.
     */
    public void animateArrow() {
        // 8 dp in pixels, for example 16 px at density 2.
        float distance = 8 * getResources().getDisplayMetrics().density;
        // Only one of dx and dy is non-zero. It is negative for LEFT and UP.
        float dx = direction == Direction.LEFT ? -distance : direction == Direction.RIGHT ? distance : 0;
        float dy = direction == Direction.UP ? -distance : direction == Direction.DOWN ? distance : 0;
        TranslateAnimation animation = new TranslateAnimation(0, dx, 0, dy);
        animation.setDuration(400);
        animation.setRepeatMode(Animation.REVERSE);
        // With repeat count 5 the animation runs 6 times at 400 ms each, so 2.4 s in all. Because
        // REVERSE alternates out and back, the even number of runs ends with the view at its
        // start.
        animation.setRepeatCount(5);
        startAnimation(animation);
    }
}
