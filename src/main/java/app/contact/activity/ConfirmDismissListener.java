/*
 * Button handler that exports the app log to a file through AppLogger and then dismisses the
 * dialog; the activity argument is not kept.
 */
package app.contact.activity;

import android.content.DialogInterface;

import app.ui.AppLogger;

public class ConfirmDismissListener implements DialogInterface.OnClickListener {

    public ConfirmDismissListener(ActionBarActivityBase activity) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppLogger.exportLogToFile();
        dialog.dismiss();
    }
}
