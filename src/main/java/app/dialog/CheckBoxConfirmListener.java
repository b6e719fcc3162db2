/*
 * Dialog button handler that, on click, reads the checkbox's checked state at that moment and
 * hands it to the callback. With a null callback the click does nothing.
 */
package app.dialog;

import android.content.DialogInterface;
import android.widget.CheckBox;

public final class CheckBoxConfirmListener implements DialogInterface.OnClickListener {
   public final CheckedCallback callback;
   public final CheckBox checkBox;

   public CheckBoxConfirmListener(CheckedCallback callback, CheckBox checkBox) {
      this.callback = callback;
      this.checkBox = checkBox;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      if (this.callback != null) {
         this.callback.accept(this.checkBox.isChecked());
      }

   }
}
