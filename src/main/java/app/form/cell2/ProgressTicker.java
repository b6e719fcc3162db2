/*
 * Shows playback progress on an audio cell as "current / total" clock text and reschedules itself
 * every 300 ms while a player exists.
 */
package app.form.cell2;

import app.util.DateUtils2;
import app.util.StringUtils;

/**
 * Progress ticker.
 */
public class ProgressTicker implements Runnable
{
	/**
	 * The total time shown after the slash.
	 */
	public final int position;
	public final AudioCell owner;

	public ProgressTicker(AudioCell owner, int position)
	{
		this.owner = owner;
		this.position = position;
	}

	/**
	 * Updates the elapsed time text and schedules the next tick.
	 */
	@Override
	public void run()
	{
		// The ticker stops once the owner has no player.
		if (AudioCell.getPlayer(owner) != null) {
			String currentTime = DateUtils2.formatClock(owner.currentPlayer().getCurrentPosition());
			String duration = DateUtils2.formatClock(position);
			owner.sourcePath = StringUtils.concat(currentTime, " / ", duration);
			owner.refresh();
			Runnable progressTask = owner.progressTask;
			if (progressTask != null) {
				// Reposts the owner's current task, not this instance, so setting progressTask to
				// null ends the loop.
				owner.handler.postDelayed(progressTask, 300);
			}
		}
	}
}
