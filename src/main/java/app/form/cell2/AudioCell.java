/*
 * Audio attachment cell that plays through one MediaPlayer owned by the host activity via
 * PlayerHost. A tap resolves the attached file from the attachment cache. A file not yet on disk
 * is queued for download; otherwise any playing audio is paused and an AudioRecordDialog opens
 * with this cell as its listener. playFile toggles playback and drives a ProgressTicker posted on
 * handler, and prepareAudio queues an upload of a file.
 */
package app.form.cell2;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

import com.lorvalix.R;

import java.io.File;

import app.contact.activity.ActionBarActivityBase;
import app.dialog.AudioRecordDialog;
import app.chat.send.FileItem;
import app.form.content.PairPart;
import app.form.field.AudioField;
import app.form.state.ValueSlot;
import app.sync.task2.DocumentDownloadTask;
import app.sync.task2.DocumentUploadTask;
import app.sync2.SyncService;
import app.ui.AndroidUtils;

public class AudioCell extends SelectableCell implements AudioRecordDialog.ActionListener
{
    public Handler           handler = new Handler();
    public String    sourcePath;
    public PlayerHost host;
    public Runnable progressTask;
    /**
     * Records which player this cell created and for which file, so playFile can tell whether the
     * host's current player can be reused.
     */
    private MediaPlayer loadedPlayer;
    private File loadedFile;

    public AudioCell(ActionBarActivityBase activity,
                     ValueSlot cell)
    {
        super(activity, cell, false);

        // When the activity is not a PlayerHost, host stays null and currentPlayer() returns null.
        if (activity instanceof PlayerHost)
            host = (PlayerHost) activity;
    }

    static public void stopProgress(AudioCell data)
    {
        data.cancelProgress();
    }

    public static MediaPlayer getPlayer(AudioCell data)
    {
        return data.currentPlayer();
    }

    @Override
    public void refresh()
    {
        // sourcePath is shown while the host player is playing or while a progress tick is still
        // pending.
        if ((currentPlayer() != null && currentPlayer().isPlaying()) || progressTask != null)
            setTextValue(sourcePath, false);
        else
            refreshText();
    }

    public final void cancelProgress()
    {
        if (handler != null)
            handler.removeCallbacks(progressTask);

        progressTask = null;
    }

    public final MediaPlayer currentPlayer()
    {
        return host != null ? host.getMediaPlayer() : null;
    }

    @Override
    public void onClick(View v)
    {
        AndroidUtils.hideKeyboard(activity);

        String label = cell.definition.getLabel();

        File file = null;

        if (cell.getRawValue() != null)
        {
            PairPart pairPart = ((AudioField) cell.definition).getMedia(cell.model);
            file = SyncService.INSTANCE.attachmentCache.resolveTypedFile(pairPart.tag, null, pairPart.key);
        }

        // A stored value whose file is missing locally only queues a download and shows a toast;
        // nothing else happens on this tap.
        if ((cell.getRawValue() != null) && (file != null) && ! file.exists())
        {
            DocumentDownloadTask documentDownloadTask = new DocumentDownloadTask(file, true);
            SyncService.INSTANCE.downloadQueue.enqueue(documentDownloadTask);

            AndroidUtils.showToast(R.string.str_downloading);

            return;
        }

        if (currentPlayer() != null && currentPlayer().isPlaying())
        {
            currentPlayer().pause();

            cancelProgress();
        }

        // The condition reduces to "a stored value, or isEditable() false", so only an empty cell
        // with isEditable() true opens no dialog.
        if ((cell.getRawValue() != null) || (! cell.isEditable() && (cell.getRawValue() == null)))
        {
            AudioRecordDialog ard = new AudioRecordDialog(activity, file, label, currentPlayer(), this);
            ard.show();
        }
    }

    public void prepareAudio(File file)
    {
        FileItem fileItem = new FileItem(file,null);

        // The PairPart uses the file name for both name fields, plus the file length. Its
        // serialized form, the activity id and the cell options go into an upload task queued on
        // downloadQueue.
        PairPart pairPart = new PairPart(fileItem.file.getName(), fileItem.file.length(), fileItem.file.getName(),"");

        DocumentUploadTask documentUploadTask = new DocumentUploadTask(activity.getActivityId(), file, pairPart.serialize(), cell.getOptions());
        SyncService.INSTANCE.downloadQueue.enqueue(documentUploadTask);
    }

    public void playFile(File file)
    {
        Uri    uri = AndroidUtils.getFileUri(activity, file);

        // A player is created when none exists or when the host's player was not loaded by this
        // cell with this file; otherwise the host's player is reused.
        if (currentPlayer() == null || currentPlayer() != loadedPlayer || ! file.equals(loadedFile))
        {
            // The previous host player is released before it is replaced, even if another cell
            // loaded it.
            if (currentPlayer() != null)
                currentPlayer().release();

            MediaPlayer player = MediaPlayer.create(activity, uri);

            if (host != null)
                host.setMediaPlayer(player);

            loadedPlayer = player;
            loadedFile   = file;
        }

        if (currentPlayer() != null)
        {
            // The completion listener is set again on each call so it points at this cell.
            currentPlayer().setOnCompletionListener(new PlaybackListener(this));

            MediaPlayer player = currentPlayer();

            final int sessionId   = player.getAudioSessionId();
            final boolean playing = player.isPlaying();

            int    duration = player.getDuration();
            int    curPos   = player.getCurrentPosition();

            if (currentPlayer() != null)
            {
                if (currentPlayer().isPlaying())
                {
                    currentPlayer().pause();

                    cancelProgress();
                }
                else
                {
                    currentPlayer().start();

                    if (progressTask == null)
                    {
                        // Only one ticker is pending at a time. The first tick runs 300 ms after
                        // playback starts, and pausing cancels it.
                        progressTask = new ProgressTicker(this, duration);

                        handler.postDelayed(progressTask, 300);
                    }
                }
            }
        }
    }

    /**
     * Lets cells share one player through the activity, so starting audio in one cell replaces and
     * releases another cell's player.
     */
    public interface PlayerHost
    {
        MediaPlayer getMediaPlayer();
        void setMediaPlayer(MediaPlayer mediaPlayer);
    }
}
