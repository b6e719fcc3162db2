/*
 * Shows the time left until the activity's hideDeadline in its invitationCounter and, while time
 * remains and both the activity's handler and hideRunnable are set, reposts itself every 1000 ms.
 * Once no time remains it clears those two fields, which stops further ticks, and a negative
 * remainder hides the counter.
 */
package app.updater.invite;

import android.view.View;

import app.util.DateUtils2;

import com.lorvalix.view.updater.extphns.UpdaterExtPhns;

public class InviteCountdownTask implements Runnable {
	public final UpdaterExtPhns activity;

	public InviteCountdownTask(UpdaterExtPhns activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity
				.invitationCounter
				.setText(String.format("You can send invitation after %s", DateUtils2.formatDuration(activity
						.hideDeadline - System.currentTimeMillis())));
		if (activity.hideDeadline - System.currentTimeMillis() > 0) {
			// Keep ticking once a second while the countdown is still running
			if (activity.handler != null && activity.hideRunnable != null) {
				activity.handler.postDelayed(this, 1000);
			}
		} else {
			activity.handler = null;
			activity.hideRunnable = null;
		}
		if (activity.hideDeadline - System.currentTimeMillis() < 0)
			activity.invitationCounter.setVisibility(View.GONE);
	}
}
