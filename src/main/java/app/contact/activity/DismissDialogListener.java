/*
 * Dismiss callback that calls dismiss on the dialog it is given; the constructor's activity
 * argument is not kept.
 */
package app.contact.activity;

import android.content.DialogInterface;

public class DismissDialogListener implements DialogInterface.OnDismissListener {

    public DismissDialogListener(ActionBarActivityBase activity) {

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        dialog.dismiss();
    }
}
