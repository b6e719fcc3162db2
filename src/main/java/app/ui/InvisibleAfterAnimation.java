/*
 * View-animation listener that makes its target INVISIBLE when the animation ends, then runs the
 * optional endAction.
 */
package app.ui;

import android.view.View;
import android.view.animation.Animation;

public final class InvisibleAfterAnimation implements Animation.AnimationListener {

    public final Runnable endAction;
    public final View target;

    public InvisibleAfterAnimation(View target, Runnable endAction) {
        this.target = target;
        this.endAction = endAction;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // INVISIBLE keeps the view's space in the layout, unlike GONE, so sibling views do not
        // shift.
        target.setVisibility(View.INVISIBLE);
        if (endAction != null)
            endAction.run();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
