package app.dialog;

import app.ui.AudioRecorder.RecordingCallback;

/**
 * callback to be made after playback
 */
public class AudioPlaybackCallback implements RecordingCallback {

	/**
	 * Kept for the owning dialog; finishing a recording does nothing here.
	 */
	public final AudioRecordDialog onFinished;

	public AudioPlaybackCallback(AudioRecordDialog onFinished) {
		this.onFinished = onFinished;
	}

	@Override
	public void onRecordingFinished() {

	}

	/**
	 * A cancelled recording closes the owning dialog.
	 */
	public void finish() {
		onFinished.dismiss();
	}
}
