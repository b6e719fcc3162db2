/*
 * Dialog button listener that only closes the dialog; the activity passed to the constructor is
 * neither stored nor used.
 */
package app.browser.restrict;

import android.content.DialogInterface;

import com.lorvalix.view.browser.follower.RestrictFollowersActivity;

public class DismissOnClickListener implements DialogInterface.OnClickListener {
	public DismissOnClickListener(RestrictFollowersActivity activity) {
		}

	@Override
	public void onClick(DialogInterface dialog, int i) {
		dialog.dismiss();
		}
	}
