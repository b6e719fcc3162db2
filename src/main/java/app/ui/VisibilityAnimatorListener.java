/*
 * Animator listener that can show a view as the animation starts and hide it with GONE when it
 * ends, each step gated by animateVisibility and a visibility flag. It also runs an optional
 * endAction at the end.
 */
package app.ui;

import android.animation.Animator;
import android.view.View;

public final class VisibilityAnimatorListener implements Animator.AnimatorListener {

    public final boolean animateVisibility;
    public final int visibilityAtStart;
    public final View target;
    public final Runnable endAction;
    public final int visibilityAtEnd;

    public VisibilityAnimatorListener(boolean animateVisibility, int visibilityAtStart, View target, Runnable endAction, int visibilityAtEnd) {
        this.animateVisibility = animateVisibility;
        this.visibilityAtStart = visibilityAtStart;
        this.target = target;
        this.endAction = endAction;
        this.visibilityAtEnd = visibilityAtEnd;
    }

    @Override
    public void onAnimationStart(Animator animator) {
        // 0 is the value of View.VISIBLE. Example: with animateVisibility true and
        // visibilityAtStart 0 the view is shown; any other value leaves it as it is.
        if (animateVisibility && visibilityAtStart == 0)
            target.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationCancel(Animator animator) {
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // endAction runs before the view is hidden. An Animator calls onAnimationEnd after a
        // cancel too, so this also runs then.
        if (endAction != null)
            endAction.run();
        if (animateVisibility && visibilityAtEnd == 0)
            target.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }
}
