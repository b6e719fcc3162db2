/*
 * Keeps the behavior's hidden flag in step with a hide animation: false while it runs, true once
 * it ends. A cancelled animation leaves the view visible and the flag false.
 */
package app.dialog;

import android.support.v4.view.ViewPropertyAnimatorListener;
import android.view.View;

import com.lorvalix.view.base.comps.ScrollAwareFABBehavior;

public class FabAnimatorListener implements ViewPropertyAnimatorListener {
    public final ScrollAwareFABBehavior behavior;

    public FabAnimatorListener(ScrollAwareFABBehavior behavior) {
        this.behavior = behavior;
    }

    @Override
    public void onAnimationCancel(View view) {
        this.behavior.hidden = false;
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(View view) {
        this.behavior.hidden = true;
    }

    @Override
    public void onAnimationStart(View view) {
        this.behavior.hidden = false;
    }
}
