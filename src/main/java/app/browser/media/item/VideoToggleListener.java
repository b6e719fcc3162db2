/*
 * Starts or pauses a video page's VideoView on each accepted tap, keeping the play/pause icon and
 * the thumbnail in step with it.
 */
package app.browser.media.item;

import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import app.contact.activity.ThrottledClickListener;

import com.lorvalix.R;

public class VideoToggleListener extends ThrottledClickListener {
    public final ImageView playButton;
    public final VideoView videoView;
    public final ImageView thumbnail;

    public VideoToggleListener(
        final MediaBrowserPagerAdapter adapter,
        final boolean autoEnable,
        final VideoView videoView,
        final ImageView playButton,
        final ImageView thumbnail
    ) {
        super(autoEnable);
        this.videoView = videoView;
        this.playButton = playButton;
        this.thumbnail = thumbnail;
    }

    @Override
    public void onClicked(final View v) {
        // Pausing leaves the VideoView visible on its current frame; in this code only completion
        // brings the thumbnail back.
        if (this.videoView.isPlaying()) {
            this.videoView.pause();
            this.playButton.setImageResource(R.drawable.ic_play);
        } else {
            this.playButton.setImageResource(R.drawable.ic_pause);
            // The thumbnail is hidden and the video shown before start, so the frames are not
            // covered.
            this.thumbnail.setVisibility(View.GONE);
            this.videoView.setVisibility(View.VISIBLE);
            this.videoView.start();
        }
    }
}
