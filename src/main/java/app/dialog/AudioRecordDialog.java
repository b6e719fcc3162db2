/*
 * Shows a dialog for recording or playing one audio clip bound to a form cell. With no file it
 * shows the record controls and drives an AudioRecorder. With a file it shows a play area that
 * either plays the clip inside the dialog or passes it to the cell's playFile and closes. The
 * listener is also the owning AudioCell: updateButtons and the click handlers cast it, so it has
 * to be one. Playback progress is posted on handler through progressTicker, and each pause or
 * release of the player is paired with stopProgressTimer.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

import java.io.File;

import app.contact.activity.ActionBarActivityBase;
import app.form.cell2.AudioCell;
import app.form.cell2.FormCell;
import app.form.state.ValueSlot;
import app.ui.AndroidUtils;
import app.ui.AudioRecorder;
import app.ui.util.ActivityLauncher;

public class AudioRecordDialog extends AlertDialog implements View.OnClickListener {

	public Button btnRemove;
	public Button btnOk;
	public Button btnEdit;
	public TextView durationText;
	public ImageView playImage, recordButton;
	public FrameLayout playContainer;
	public LinearLayout recordContainer;
	public ActionListener listener;
	public MediaPlayer player;
	public ActionBarActivityBase host;
	/**
	 * Built with no arguments, so it uses the looper of the thread that constructs the dialog;
	 * progress ticks are posted to it.
	 */
	public Handler handler = new Handler();
	/**
	 * Non-null only while a progress tick is scheduled; togglePlayback checks this so it never
	 * posts a second ticker.
	 */
	public Runnable progressTicker;
	public EmojiTextView recordTimeText;
	/**
	 * Null puts the dialog in record mode; updateButtons and togglePlayback branch on it.
	 */
	public File audioFile;
	public AudioRecorder recorder;

	/**
	 * Declares no methods; callers cast the instance to AudioCell to reach the form cell and its
	 * slot.
	 */
	public interface ActionListener {
	}

	public AudioRecordDialog(ActionBarActivityBase host, File audioFile, String label, MediaPlayer player,
			ActionListener listener) {
		super(host);
		this.host = host;
		this.audioFile = audioFile;
		this.player = player;
		this.listener = listener;

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View container = inflater.inflate(R.layout.form_cell_audio_dialog, null);

		btnRemove = (Button) container.findViewById(R.id.btnRemove);
		Button btnCancel = (Button) container.findViewById(R.id.btnCancel);
		btnOk = (Button) container.findViewById(R.id.btnOk);
		btnEdit = (Button) container.findViewById(R.id.btnEdit);
		btnRemove.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		btnEdit.setOnClickListener(this);
		btnOk.setOnClickListener(this);

		playImage = (ImageView) container.findViewById(R.id.audio_play);
		durationText = (TextView) container.findViewById(R.id.audio_current_duration);
		playContainer = (FrameLayout) container.findViewById(R.id.audio_play_container);
		playContainer.setOnClickListener(this);

		recordContainer = (LinearLayout) container.findViewById(R.id.recordContainer);
		recordTimeText = (EmojiTextView) container.findViewById(R.id.record_time_text);
		recordButton = (ImageView) container.findViewById(R.id.btnRecord);
		recordButton.setOnClickListener(this);

		// Runs after every view is found because it only toggles their visibility; it does not use
		// recorder, which is created next.
		updateButtons();
		recorder = new AudioRecorder();

		setView(container);
		setCancelable(true);
		setCanceledOnTouchOutside(false);
		setTitle(label);

		// Player setup happens only when a file exists; in record mode the player stays as passed
		// in.
		if (audioFile != null) {
			Uri uri = AndroidUtils.getFileUri(getContext(), audioFile);
			// Without a supplied player, one is built from the file's content URI;
			// MediaPlayer.create returns null when it cannot prepare the source, hence the later
			// null check.
			if (this.player == null) {
				this.player = MediaPlayer.create(getContext(), uri);
			}
			else if (!this.player.isPlaying()) {
				playImage.setImageResource(R.drawable.ic_pause);
				togglePlayback(true);
			}

			if (this.player != null) {
				// Completion is hooked on whichever player is now in use, whether created here or
				// supplied.
				this.player.setOnCompletionListener(new PlaybackCompletionListener(this));
			}
		}
	}

	/**
	 * Switches between record mode (no file: record area and OK shown) and play mode (file
	 * present: play area shown, OK and edit hidden). In play mode, remove is shown only when the
	 * cell's ValueSlot reports it is not editable. Needs listener to be a non-null AudioCell
	 * whenever audioFile is set.
	 */
	public final void updateButtons() {
		int visibility;
		if (audioFile == null) {
			recordContainer.setVisibility(View.VISIBLE);
			playContainer.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);
			btnRemove.setVisibility(View.GONE);
			btnEdit.setVisibility(View.GONE);
		} else {
			ValueSlot slot = ((AudioCell) listener).cell;
			playContainer.setVisibility(View.VISIBLE);
			recordContainer.setVisibility(View.GONE);
			btnOk.setVisibility(View.GONE);
			visibility = slot.isEditable() ? View.GONE : View.VISIBLE;
			btnRemove.setVisibility(visibility);
			btnEdit.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnRecord:
			// Recording needs the permission checked with request code 1024; if it is not granted
			// yet, the click stops here.
			if (!ActivityLauncher.ensureGranted((Activity) host, 1024)) {
				return;
			}

			// The state is read before toggling: a running recorder is stopped and the icon
			// returns to record, while an idle one is started and the icon switches to pause.
			boolean isRecording = recorder.recording;
			recordButton.setImageResource(isRecording ? R.drawable.ic_label_record : R.drawable.ic_pause);
			if (isRecording) {
				recorder.stopRecording(false);
			} else {
				recordContainer.setVisibility(View.VISIBLE);
				recorder.startRecording(host, new AudioPlaybackCallback(this));
			}
			break;
		case R.id.audio_play_container:
			togglePlayback(false);
			break;
		case R.id.btnCancel:
			// Cancel first stops any running recording with the flag true. If in-dialog playback
			// is running, it pauses it and passes the file to the cell's playFile before closing.
			if (recorder.recording) {
				recorder.stopRecording(true);
			}
			if (player != null && player.isPlaying()) {
				player.pause();
				stopProgressTimer();
				if (listener != null) {
					((AudioCell) listener).playFile(audioFile);
				}
			}
			this.dismiss();
			break;
		case R.id.btnEdit:
			// Edit fully releases the player and clears the file, so updateButtons returns to
			// record mode. With audioFile null, later play taps stop at the missing-file toast
			// before reaching the null player.
			if (player != null) {
				player.stop();
				player.reset();
				player.release();
			}
			player = null;
			stopProgressTimer();
			audioFile = null;
			updateButtons();
			break;
		case R.id.btnRemove:
			if (player != null && player.isPlaying()) {
				player.pause();
				stopProgressTimer();
			}
			// Remove clears the cell value and commits its slot, then closes; any playing audio is
			// paused first.
			if (listener != null) {
				FormCell cell = (AudioCell) listener;
				cell.setValue(null);
				cell.cell.commit();
			}
			this.dismiss();
			break;
		case R.id.btnOk:
			// OK only stops the recorder with the flag false; it does not close the dialog here.
			recorder.stopRecording(false);
			break;
		}
	}

	/**
	 * With false, the file goes to the cell's playFile and the dialog closes; with true, the
	 * in-dialog player is toggled. Both paths need the permission checked with code 1028 and an
	 * existing file, and the true path expects player to be non-null.
	 */
	public final void togglePlayback(boolean isRecordPlayback) {
		if (!ActivityLauncher.ensureGranted((Activity) host, 1028)) {
			return;
		}

		if (audioFile == null || !audioFile.exists()) {
			AndroidUtils.showToast(R.string.str_media_file_does_not_exist);
			return;
		}

		if (!isRecordPlayback) {
			if (listener != null) {
				((AudioCell) listener).playFile(audioFile);
			}
			this.dismiss();
			return;
		}

		// The icon shows the next action: a playing clip is paused and shows play, while a paused
		// one starts and shows pause.
		final int imageId = player.isPlaying() ? R.drawable.ic_play : R.drawable.ic_pause;
		playImage.setImageResource(imageId);
		if (player.isPlaying()) {
			player.pause();
			stopProgressTimer();
		} else {
			player.start();
			// Only one ticker is posted, and its first run comes 300 ms after start.
			if (progressTicker == null) {
				progressTicker = new PlaybackProgressUpdater(this);
				handler.postDelayed(progressTicker, 300);
			}
		}
	}

	/**
	 * Removes the pending tick and clears progressTicker, so the next start in togglePlayback
	 * posts a fresh one.
	 */
	public final void stopProgressTimer() {
		if (handler != null) {
			handler.removeCallbacks(progressTicker);
		}
		progressTicker = null;
	}
}
