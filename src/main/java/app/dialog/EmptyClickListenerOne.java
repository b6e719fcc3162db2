/*
 * Dialog click handler with an empty body, so the click itself takes no action.
 */
package app.dialog;

import android.content.DialogInterface;

public final class EmptyClickListenerOne implements DialogInterface.OnClickListener {
   @Override
   public void onClick(DialogInterface dialog, int which) {
   }
}
