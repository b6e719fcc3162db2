/*
 * Closes the popup when a touch lands outside it and consumes that event. Every other touch
 * returns false, so the view handles it normally.
 */
package app.form.adapter;

import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

public final class PopupTouchListener implements View.OnTouchListener {
    public final PopupWindow popup;

    public PopupTouchListener(PopupWindow popup) {
        this.popup = popup;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            this.popup.dismiss();
            return true;
        }

        return false;
    }
}
