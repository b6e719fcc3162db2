/*
 * Editor action handler that forwards action id 6 as a click on the stored view to the stored
 * click listener and reports it handled. Every other action id returns false and is left for
 * default handling.
 */
package app.dialog;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

public final class EnterKeyListener implements TextView.OnEditorActionListener {
   public final View.OnClickListener listener;
   public final View view;

   public EnterKeyListener(View.OnClickListener listener, View view) {
      this.listener = listener;
      this.view = view;
   }

   @Override
   public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
      if (actionId == 6) {
         this.listener.onClick(this.view);
         return true;
      } else {
         return false;
      }
   }
}
