/*
 * Records a voice note for an audio form cell. startRecording checks the permission, picks a new
 * .3gp file in the attachment cache and, SyncConstants.ONE_SECOND / 2 later, starts
 * ChatMediaRecorder on it while its time updates show in the dialog. stopRecording cancels a start
 * that has not yet run and stops the recorder. It then deletes the file on cancel, rejects a
 * recording shorter than ONE_SECOND, or hands the file to the AudioCell and dismisses the dialog.
 * The callback passed to startRecording must be an AudioPlaybackCallback, because both methods
 * cast it.
 */
package app.ui;

import android.app.Activity;
import android.os.Handler;

import app.contact.activity.ActionBarActivityBase;
import app.dialog.AudioPlaybackCallback;
import app.dialog.AudioRecordDialog;
import app.form.cell2.AudioCell;
import app.sync.model.SyncConstants;
import app.sync2.SyncService;
import app.ui.util.ActivityLauncher;
import chat.media.ChatMediaRecorder;

import com.lorvalix.R;

import java.io.File;

public class AudioRecorder {

    /**
     * Created on the thread that builds the recorder, so the delayed start runs on that thread's
     * looper.
     */
    public Handler handler = new Handler();
    public ChatMediaRecorder timer = new ChatMediaRecorder();
    public RecordingCallback callback;
    public File outputFile;
    /**
     * Set true only when the delayed start has run, and false again on stop.
     */
    public boolean recording = false;

    /**
     * Holds the delayed start so that stopRecording can remove it if it has not run yet.
     */
    public Runnable stopTask;

    public interface RecordingCallback {
        void onRecordingFinished();
    }

    public File startRecording(ActionBarActivityBase activity, final RecordingCallback callback) {
        this.callback = callback;
        AndroidUtils.vibrate2();
        synchronized (this) {
            // Without the permission nothing is set up and null is returned, although the callback
            // is already stored.
            if (!ActivityLauncher.ensureGranted((Activity) activity, 1024))
                return null;
            outputFile = SyncService.INSTANCE.attachmentCache.privateTypedFile((byte) 42, AndroidUtils.generateRandomId() + ".3gp");
            timer.timeListener = new ChatMediaRecorder.TimeListener() {
                @Override
                public void onTimeUpdate(final String text) {
                    // Posts to the main handler because the text view may only be changed on the
                    // main thread, whichever thread the timer reports from.
                    AndroidUtils.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((AudioPlaybackCallback)callback).onFinished.recordTimeText.setText(text);
                        }
                    });
                }
            };
            try {
                stopTask = new Runnable() {
                    @Override
                    public void run() {
                        timer.start(outputFile);
                        ((AudioPlaybackCallback)callback).onFinished.recordTimeText.setText(R.string.str_default_time);
                        recording = true;
                    }
                };
                // The recorder starts only after this delay, so recording has not begun when
                // startRecording returns the file.
                handler.postDelayed(stopTask, SyncConstants.ONE_SECOND / 2L);
            } catch (Exception ex) {
                AppLogger.logErrorWithMessage("StartAudioRecording", ex.getMessage());
            }
        }
        return outputFile;
    }

    public void stopRecording(boolean cancel) {
        AndroidUtils.vibrate2();
        try {
            if (stopTask != null) {
                // Removing the pending start means that a stop within the delay never starts the
                // recorder.
                handler.removeCallbacks(stopTask);
                stopTask = null;
            }
            timer.stop();
            recording = false;
            if (cancel) {
                AudioPlaybackCallback cb = (AudioPlaybackCallback) callback;
                cb.finish();
                // On cancel the callback is finished and the partial file is deleted before
                // returning.
                if (outputFile != null && outputFile.exists())
                    outputFile.delete();
                return;
            }
            // Too short recordings are rejected
            long recordedTime = timer.stopTime - timer.startTime;
            // Example: with ONE_SECOND at 1000, a startTime of 5000 and a stopTime of 5600 give
            // 600, which is rejected here. The file is kept and the dialog is not dismissed.
            if (recordedTime < SyncConstants.ONE_SECOND) {
                AndroidUtils.showToast(R.string.str_short_audio_recording);
                return;
            }
            if (outputFile != null) {
                AudioPlaybackCallback cb = (AudioPlaybackCallback) callback;
                // The cell behind the dialog's listener takes the file, so that listener must be
                // an AudioCell.
                AudioCell cell = (AudioCell) cb.onFinished.listener;
                cell.prepareAudio(outputFile);
                cb.onFinished.dismiss();
            }
        } catch (Exception ex2) {
            AppLogger.logErrorWithMessage("Flush Crashlytics", "StopAudioRecording", ex2);
        } finally {
            // Runs on every path, including an early return or an exception, so no delayed start
            // is left queued.
            if (handler != null && stopTask != null)
                handler.removeCallbacks(stopTask);
            stopTask = null;
        }
    }
}
