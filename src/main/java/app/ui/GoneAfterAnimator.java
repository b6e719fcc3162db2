/*
 * Animator listener that sets the target to GONE when the animation ends, then runs the optional
 * endAction.
 */
package app.ui;

import android.animation.Animator;
import android.view.View;

public final class GoneAfterAnimator implements Animator.AnimatorListener {

    public final Runnable endAction;
    public final View target;

    public GoneAfterAnimator(View target, Runnable endAction) {
        this.target = target;
        this.endAction = endAction;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        target.setVisibility(View.GONE);
        if (endAction != null)
            endAction.run();
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }
}
