/*
 * Dialog button listener that closes the dialog and then finishes the activity given at
 * construction, whichever button was pressed.
 */
package app.browser.restrict;

import android.content.DialogInterface;

import com.lorvalix.view.browser.follower.RestrictFollowersActivity;

public class FinishOnClickListener implements DialogInterface.OnClickListener {
	public final RestrictFollowersActivity activity;

	public FinishOnClickListener(RestrictFollowersActivity activity) {
		this.activity = activity;
		}

	@Override
	public void onClick(DialogInterface dialog, int i) {
		dialog.dismiss();
		activity.finish();
		}

	}
