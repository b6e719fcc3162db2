/*
 * Toggles playback of one video page from its play button, as a ThrottledClickListener whose
 * repeatable flag is passed on to the superclass.
 */
package app.selector.media.collector.pager;

import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import app.contact.activity.ThrottledClickListener;

import com.lorvalix.R;

public class VideoPlayClickListener extends ThrottledClickListener {
    public final VideoView videoView;
    public final ImageView playButton;
    public final ImageView thumbnail;

    public VideoPlayClickListener(CollectorPagerAdapter adapter, boolean repeatable, VideoView videoView, ImageView playButton, ImageView thumbnail) {
        super(repeatable);
        this.videoView = videoView;
        this.playButton = playButton;
        this.thumbnail = thumbnail;
    }

    @Override
    public void onClicked(View v) {
        // Pausing leaves the thumbnail hidden and the VideoView visible, so the paused frame stays
        // on screen. Starting hides the thumbnail first so it does not cover the video.
        if(videoView.isPlaying()) {
            videoView.pause();
            playButton.setImageResource(R.drawable.ic_play);
        } else {
            playButton.setImageResource(R.drawable.ic_pause);
            thumbnail.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            videoView.start();
        }
    }
}
