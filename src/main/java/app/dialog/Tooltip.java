/*
 * Wraps a non-focusable popup inflated from the tooltip layout, together with a Handler and a
 * Runnable that dismisses the popup if it is still showing. When the popup is dismissed by any
 * path, onDismiss removes that Runnable from the handler, so a pending auto-dismiss cannot run
 * after the popup has closed.
 */
package app.dialog;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import app.ui.util.ActivityLauncher;
import com.lorvalix.R;

@SuppressWarnings("WeakerAccess")
public class Tooltip implements PopupWindow.OnDismissListener {
   public PopupWindow popup;
   public Handler handler;
   public Runnable dismissRunnable;
   public View view;

   public Tooltip(Context ctx) {
      ActivityLauncher.getPrefStore();
      // A Handler built with no arguments binds to the constructing thread's Looper, so the
      // constructor must run on a Looper thread such as the main thread.
      this.handler = new Handler();
      this.dismissRunnable = new Runnable() {
         @Override
         public void run() {
            if (popup != null && popup.isShowing()) {
               popup.dismiss();
            }

         }
      };
      LayoutInflater inflater = (LayoutInflater)ctx.getSystemService("layout_inflater");
      this.view = inflater.inflate(R.layout.tooltip_layout, (ViewGroup)null);
      this.popup = new PopupWindow(this.view, -2, -2);
      // The bitmap background together with outside-touchable lets a tap outside the popup dismiss
      // it.
      this.popup.setBackgroundDrawable(new BitmapDrawable());
      this.popup.setOutsideTouchable(true);
      this.popup.setFocusable(false);
      this.popup.setTouchable(true);
      this.popup.setInputMethodMode(1);
      this.popup.setOnDismissListener(this);
   }

   @Override
   public void onDismiss() {
      this.handler.removeCallbacks(this.dismissRunnable);
   }
}
