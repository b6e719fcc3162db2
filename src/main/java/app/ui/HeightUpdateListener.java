/*
 * On each animation frame, copies the animated value into the view's layout height, so the view
 * resizes as the animator runs.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

public final class HeightUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    public final View view;

    public HeightUpdateListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // The animator must produce Integer values, as ValueAnimator.ofInt does; any other value
        // type fails this cast.
        layoutParams.height = (Integer)animation.getAnimatedValue();
        view.setLayoutParams(layoutParams);
    }
}
