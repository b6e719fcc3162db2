package app.transition;

import android.annotation.TargetApi;
import android.support.v4.view.ViewPager;
import android.view.View;

import app.ui.AndroidUtils;

/**
 * Depth effect: pages moving left slide normally, pages coming in from the right stay in place
 * while fading and shrinking.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {
    @TargetApi(11)
    public void transformPage(View view, float position) {

        final int width;
        AndroidUtils.isApiSupported();
        width = view.getWidth();
        // Pages fully off-screen only get alpha 0; their other properties are left as they were.
        if (position < -1) {
            // This page is way off-screen to the left.
            view.setAlpha(0);

        } else if (position <= 0) { // [-1,0]

            // Use the default slide transition when moving to the left page
            view.setAlpha(1);
            // Resets what the (0,1] branch sets, since a page's view is reused as it crosses
            // between ranges.
            view.setTranslationX(0);
            view.setScaleX(1);
            view.setScaleY(1);

        } else if (position <= 1) { // (0,1]

            // Fade the page out.
            view.setAlpha(1 - position);

            // Counteract the default slide transition
            view.setTranslationX(width * -position);

            // Scale the page down (between 0.75 and 1)
            final float scaleFactor = 0.75F + (1 - Math.abs(position)) * 0.25F;
            // Example: position 0.5 gives 0.75 + 0.5 * 0.25 = 0.875, alpha 0.5 and translation of
            // minus half the width.
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);

        } else { // (1+,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(0);
        }
    }
}
