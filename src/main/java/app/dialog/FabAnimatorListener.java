package app.dialog;

import android.view.View;

import com.lorvalix.view.base.comps.ScrollAwareFABBehavior;

/**
 * Animation listener that keeps behavior.hidden matching the FAB's state: true only once the
 * animation ends.
 */
public class FabAnimatorListener implements a.b.g.k.s {
    public final ScrollAwareFABBehavior behavior;

    public FabAnimatorListener(ScrollAwareFABBehavior behavior) {
        this.behavior = behavior;
    }

    @Override
    public void a(View view) {
        this.behavior.hidden = false;
        view.setVisibility(View.INVISIBLE);
    }

    @Override
    public void b(View view) {
        this.behavior.hidden = true;
    }

    @Override
    public void c(View view) {
        this.behavior.hidden = false;
    }
}
