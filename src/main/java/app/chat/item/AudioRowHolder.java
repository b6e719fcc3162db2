package app.chat.item;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.audio.AudioClip;
import app.audio.PlaybackSnapshot;
import app.sync2.SyncService;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import app.util.DateUtils2;
import chat.media.MediaGate;

import com.lorvalix.R;

/**
 * Row view for one audio message: a play toggle, a seek bar and a clock text. Playback state is
 * read from the bound clip's snapshot on every bind and click, so the holder keeps no playback
 * state of its own.
 */
public class AudioRowHolder implements ChatItemView {

    public final View view;
    public final Activity activity;

    //the seekbar wrapper
    //used to toggle visibility when message is in select mode
    public LinearLayout seekBarContainer;

    //the attach size text
    //used to toggle visibility when this message is in select mode
    //size shows below the holder
    public TextView sizeText;

    //the microphone icon|audio headset icon
    public ImageView typeIcon;

    //current position of the playback
    public TextView durationText;

    //the play button
    public ImageView playButton;

    //the wrapper for the ImageView, handles click events properly
    public FrameLayout playContainer;

    //progress bar showing the progress of the duration
    public SeekBar seekBar;

    //shows the microphone icon when set, else the headset icon
    public boolean outgoing;

    //the audio item to play
    public AudioClip audioItem;

    public AudioRowHolder(Activity activity, boolean outgoing) {
        this.outgoing = outgoing;
        this.activity = activity;
        // Inflated with a null parent, so layout params from the root of the layout are not
        // applied until the view is added to a list.
        this.view = LayoutInflater.from(activity).inflate(R.layout.chat_list_item_audio, null);
        this.seekBarContainer = (LinearLayout) view.findViewById(R.id.seekbarContainer);
        this.sizeText = view.findViewById(R.id.itemAttachSize);
        this.typeIcon = (ImageView)view.findViewById(R.id.audio_image_view);
        this.durationText = (TextView)view.findViewById(R.id.audio_current_duration);
        this.playButton = (ImageView)view.findViewById(R.id.audio_play);
        this.playContainer = (FrameLayout) view.findViewById(R.id.audio_play_container);
        this.seekBar = (SeekBar)view.findViewById(R.id.audio_seekbar);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only drags by the user move playback; progress set from code in bind also fires
                // this listener but is ignored here.
                if(audioItem != null && fromUser) {
                    PlaybackSnapshot s = audioItem.snapshot();
                    // A null snapshot means the clip has no playable file, so the bar snaps back
                    // to the start instead of seeking.
                    if(s == null) {
                        seekBar.setProgress(0);
                    } else {
                        MediaPlayer mp = audioItem.player;
                        if (mp != null) {
                            // Progress is passed straight to seekTo, so the bar's range must be in
                            // the same unit as the player position; bind sets the max from the
                            // snapshot duration for that reason.
                            mp.seekTo(progress);
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    public void bind(AudioClip audioItem) {
        if(this.outgoing) {
            this.typeIcon.setImageResource(R.drawable.ic_mic);
        } else {
            this.typeIcon.setImageResource(R.drawable.ic_headset);
        }
        // Stored before reading the snapshot so the seek listener always acts on the clip
        // currently shown.
        this.audioItem = audioItem;
        //get the snapshot of the audio
        PlaybackSnapshot s = audioItem.snapshot();
        if(s != null) {
            // The max is set before the progress, so a position larger than the previous max is
            // not clamped by the bar.
            this.seekBar.setMax(s.duration);
            this.seekBar.setProgress(s.position);
            if(s.playing) {
                this.typeIcon.setVisibility(View.VISIBLE);
                this.playButton.setImageResource(R.drawable.ic_pause);
                // While playing, the clock counts the current position; when paused it shows the
                // full length.
                this.durationText.setText(DateUtils2.formatClock(s.position));
            } else {
                this.typeIcon.setVisibility(View.VISIBLE);
                this.playButton.setImageResource(R.drawable.ic_play);
                this.durationText.setText(DateUtils2.formatClock(s.duration));
            }
        } else {
            //no file exists for the audio, show the initial state
            this.typeIcon.setVisibility(View.VISIBLE);
            this.playButton.setImageResource(R.drawable.ic_play);
            this.durationText.setText(DateUtils2.formatClock(0));
        }
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public boolean onItemClick(View v) {
        if(v.getId() == R.id.audio_play || v.getId() == R.id.audio_play_container) {
            // Nothing happens until the permission check passes, but the click is still reported
            // as handled.
            if(ActivityLauncher.ensureGranted(activity, 1028)) {
                if(audioItem != null) {
                    //set the item that will be played
                    boolean play = true;
                    PlaybackSnapshot snapshot = audioItem.snapshot();
                    if(snapshot == null) {
                        //no such file for playback exists, prompt the error
                        play = false;
                        android.content.res.Resources r = SyncService.getResources();
                        AndroidUtils.makeCenteredToast(r.getString(R.string.str_media_file_does_not_exist));
                    } else if(snapshot.playing) {
                        play = false;
                        // Clearing the current item is how playback is stopped; the play icon is
                        // swapped here without waiting for a new snapshot.
                        MediaGate.setCurrent(null);
                        this.playButton.setImageResource(R.drawable.ic_play);
                    }

                    // Reached when a file exists and nothing is playing, which starts this clip.
                    if(play) {
                        //indicate that the item that will be played
                        MediaGate.setCurrent(this.audioItem);
                        this.playButton.setImageResource(R.drawable.ic_pause);
                    }
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void setSelected(boolean selected) {
        //hide the controls and show the attach size
        this.playButton.setVisibility(selected ? View.GONE : View.VISIBLE);
        if(selected) {
            seekBarContainer.setVisibility(View.GONE);
            sizeText.setVisibility(View.VISIBLE);
        } else {
            seekBarContainer.setVisibility(View.VISIBLE);
            sizeText.setVisibility(View.GONE);
        }
    }
}
