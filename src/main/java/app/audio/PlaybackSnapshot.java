/*
 * Reads a MediaPlayer's playing flag, duration and current position once, at construction, into
 * immutable fields.
 */
package app.audio;

import android.media.MediaPlayer;

public class PlaybackSnapshot {
	public final boolean playing;
	public final int duration;
	public final int position;
	public PlaybackSnapshot(MediaPlayer player) {
		player.getAudioSessionId();
		playing = player.isPlaying();
		duration = player.getDuration();
		position = player.getCurrentPosition();
	}
	
}
