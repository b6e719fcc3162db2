/*
 * After the post preview popup closes, it waits 200 ms and checks the popup again. Only if the
 * popup has not been reopened in that time does it fade the post list from half to full opacity
 * over 500 ms and clear the dimmed background of the host's post frame.
 */
package app.chat.postpicker;

import android.os.Handler;
import android.view.animation.AlphaAnimation;
import android.widget.PopupWindow;

public class PopupDismissListener implements PopupWindow.OnDismissListener
{
    public final PostSelectAdapter adapter;

    public PopupDismissListener( PostSelectAdapter adapter )
    {
        this.adapter = adapter;
    }

    @Override
    public void onDismiss()
    {
        new Handler().postDelayed( new Runnable()
        {
            @Override
            public void run()
            {
                // The check skips the fade when a new selection has shown the popup again within
                // the 200 ms.
                if (!adapter.popupWindow.isShowing())
                {
                    AlphaAnimation alpha = new AlphaAnimation( 0.5F, 1.0F );
                    alpha.setDuration( 500 );
                    alpha.setFillAfter( true );
                    adapter.recyclerView.startAnimation( alpha );
                    adapter.host.postFrameLayout.setBackgroundColor( 0 );
                }
            }
        }, 200L );
    }
}
