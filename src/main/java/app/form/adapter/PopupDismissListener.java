/*
 * When the popup closes, clears the shared ActivityLauncher.popupWindow reference, then schedules
 * a runnable 200 ms later on a Handler bound to the calling thread's looper.
 */
package app.form.adapter;

import android.os.Handler;
import android.view.animation.AlphaAnimation;
import android.widget.PopupWindow;

import app.ui.util.ActivityLauncher;

public final class PopupDismissListener implements PopupWindow.OnDismissListener {
    public final PopupWindow popup;

    public PopupDismissListener(PopupWindow popup){
        this.popup = popup;
    }

    @Override
    public void onDismiss() {
        // The static field is cleared first, outside the delayed step, so code reading it right
        // after dismissal already sees null.
        ActivityLauncher.popupWindow = null;
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (!popup.isShowing()) {
                    AlphaAnimation animation = new AlphaAnimation(0.5f, 1.0f);
                    animation.setDuration(500L);
                    animation.setFillAfter(true);
                }
            }
        };

        handler.postDelayed(runnable, 200L);
    }
}
