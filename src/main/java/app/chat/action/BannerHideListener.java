/*
 * Animator callback that, once the animation it listens to ends, hides the ScrollIndicatorHelper's
 * message banner and resets its vertical translation to zero.
 */
package app.chat.action;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class BannerHideListener extends AnimatorListenerAdapter {
    public final ScrollIndicatorHelper helper;

    public BannerHideListener(ScrollIndicatorHelper helper2) {
        this.helper = helper2;
    }

    @Override
    public void onAnimationEnd(Animator arg0) {
        this.helper.messageBanner.setVisibility(View.GONE);
        this.helper.messageBanner.setTranslationY(0.0f);
    }
}
