package app.dialog;

import android.media.MediaPlayer;

import app.util.DateUtils2;

/**
 * A handler to update the media playback progress every 300 ms
 */
public class PlaybackProgressUpdater implements Runnable {

	/**
	 * Reads the owning dialog's player, text view, handler and ticker on every run.
	 */
	public final AudioRecordDialog player;

	public PlaybackProgressUpdater(AudioRecordDialog player) {
		this.player = player;
	}

	@Override
	public void run() {
		MediaPlayer mediaPlayer = this.player.player;
		if (mediaPlayer != null) {
			String durationText = DateUtils2.formatClock(mediaPlayer.getCurrentPosition());
            this.player.durationText.setText(durationText);
			
			// Rescheduling stops once progressTicker is cleared or the player is null, which ends
			// the repeat.
			if (this.player.progressTicker != null)

				// wait 300 ms before calling this again
				this.player.handler.postDelayed(this.player.progressTicker, 300L);
		}

	}

}
