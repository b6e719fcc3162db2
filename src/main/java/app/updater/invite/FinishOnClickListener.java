/*
 * Dialog button handler that dismisses the dialog and then finishes the held activity, so one
 * press closes both the dialog and its screen.
 */
package app.updater.invite;

import android.content.DialogInterface;

import com.lorvalix.view.updater.extphns.UpdaterExtPhns;

public class FinishOnClickListener implements DialogInterface.OnClickListener {
	public final UpdaterExtPhns activity;

	public FinishOnClickListener(UpdaterExtPhns activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.finish();
	}
}
