/*
 * View-animation listener that hides its target with GONE when the animation ends, then runs the
 * optional endAction.
 */
package app.ui;

import android.view.View;
import android.view.animation.Animation;

public final class GoneAfterAnimation implements Animation.AnimationListener {

    public final Runnable endAction;
    public final View target;

    public GoneAfterAnimation(View target, Runnable endAction) {
        this.target = target;
        this.endAction = endAction;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Visibility changes before endAction runs, so the action already sees the view gone and
        // out of the layout.
        this.target.setVisibility(View.GONE);
        if (this.endAction != null) {
            this.endAction.run();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
