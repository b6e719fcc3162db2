/*
 * Stops the owning audio cell's progress updates when playback completes.
 */
package app.form.cell2;

import android.media.MediaPlayer;

public class PlaybackListener implements MediaPlayer.OnCompletionListener
{
	public final AudioCell owner;

	public PlaybackListener(AudioCell owner)
	{
		this.owner = owner;
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		AudioCell.stopProgress(owner);
	}
}
