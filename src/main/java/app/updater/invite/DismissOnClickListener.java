/*
 * Dialog button handler that closes the dialog it belongs to and does nothing else, so the hosting
 * activity stays open.
 */
package app.updater.invite;

import android.content.DialogInterface;

import com.lorvalix.view.updater.extphns.UpdaterExtPhns;

public class DismissOnClickListener implements DialogInterface.OnClickListener {
	public DismissOnClickListener(UpdaterExtPhns activity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
