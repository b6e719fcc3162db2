/*
 * View-animation listener that makes its target visible as the animation starts and runs the
 * optional endAction when it ends.
 */
package app.ui;

import android.view.View;
import android.view.animation.Animation;

public final class ShowOnStartAnimation implements Animation.AnimationListener {

    public final Runnable endAction;
    public final View target;

    public ShowOnStartAnimation(View target, Runnable endAction) {
        this.target = target;
        this.endAction = endAction;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (endAction != null)
            endAction.run();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Shown at the start so the view is visible while it animates in; nothing hides it at the
        // end.
        target.setVisibility(View.VISIBLE);
    }
}
