/*
 * Closes the adapter's preview popup when a touch lands outside it and consumes that event; any
 * other touch returns false so the popup handles it normally.
 */
package app.chat.postpicker;

import android.view.MotionEvent;
import android.view.View;

public class PopupTouchListener implements View.OnTouchListener
{
    public final PostSelectAdapter adapter;

    public PopupTouchListener( PostSelectAdapter adapter )
    {
        this.adapter = adapter;
    }

    @Override
    public boolean onTouch( View v, MotionEvent event )
    {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
        {
            adapter.popupWindow.dismiss();
            return true;
        }
        return false;
    }
}
