/*
 * Button handler that dismisses the dialog; the constructor's activity argument is not kept.
 */
package app.contact.activity;

import android.content.DialogInterface;

public class SimpleDismissListener implements DialogInterface.OnClickListener {


    public SimpleDismissListener(ActionBarActivityBase activity) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();
    }
}
