/*
 * Intercepts touches to the preview popup. A touch outside it arrives as ACTION_OUTSIDE because
 * the popup is outside-touchable; it dismisses the popup and consumes the event. Other touches
 * return false and pass through.
 */
package app.keyboard.panel.pages;

import android.view.MotionEvent;
import android.view.View;

public class PopupTouchListener implements View.OnTouchListener {

    public final StickerPicker holder;

    public PopupTouchListener(StickerPicker holder) {
        this.holder = holder;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            holder.popup.dismiss();
            return true;
        } else if(event.getAction() == MotionEvent.ACTION_DOWN) {

        }
        return false;
    }
}
