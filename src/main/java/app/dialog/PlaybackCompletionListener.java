package app.dialog;

import android.media.MediaPlayer;

import com.lorvalix.R;

/**
 * After playing completed, change play button back to play icon
 */
public class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {

	/**
	 * Points at the owning dialog, whose icon and progress timer it resets.
	 */
	public final AudioRecordDialog player;

	public PlaybackCompletionListener(AudioRecordDialog player) {
		this.player = player;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		this.player.playImage.setImageResource(R.drawable.ic_play);
		this.player.stopProgressTimer();
	}
}
