/*
 * Restores the sticker panel when the preview popup closes, undoing the dimming applied by the
 * grid's click handler in StickerPicker. The pager is unlocked at once. After a 200 ms delay, the
 * grid and the add-button area fade from half to full opacity and the add button is re-enabled.
 */
package app.keyboard.panel.pages;

import android.os.Handler;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.PopupWindow;

public class PopupDismissListener implements PopupWindow.OnDismissListener {

    public final StickerPicker holder;

    public PopupDismissListener(StickerPicker holder) {
        this.holder = holder;
    }

    @Override
    public void onDismiss() {
        new Handler().postDelayed(() -> {
            // A tap on another sticker within the delay shows the popup again, and this check then
            // leaves the panel dimmed.
            if (!holder.popup.isShowing()) {

                AlphaAnimation anim = new AlphaAnimation(0.5f, 1.0f);
                anim.setDuration(500);
                anim.setFillAfter(true);
                // The view's alpha is reset to 1 first, because the click handler set it to 0.5
                // and the animation's alpha is applied on top of it.
                holder.grid.setAlpha(1f);
                holder.grid.startAnimation(anim);

                AlphaAnimation anim2 = new AlphaAnimation(0.5f, 1.0f);
                anim2.setDuration(1000);
                anim2.setFillAfter(true);
                anim2.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Clears the dark background set on click as soon as the fade begins.
                        PopupDismissListener.this.holder.dialog.addBtnFrameLayout.setBackgroundColor(0);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                PopupDismissListener.this.holder.dialog.addBtnTopFrameLayout.setAlpha(1f);
                PopupDismissListener.this.holder.dialog.addBtnTopFrameLayout.startAnimation(anim2);
                holder.dialog.addButton.setEnabled(true);

            }
        }, 200);
        holder.lockPager(false);
    }
}
