/*
 * When a video page's playback ends, puts the page back in its idle look: thumbnail visible, video
 * hidden and rewound to the start, and the play icon shown.
 */
package app.browser.media.item;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.lorvalix.R;

public class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    public final ImageView thumbnail;
    public final VideoView videoView;
    public final ImageView playButton;

    public VideoCompletionListener(
        final MediaBrowserPagerAdapter adapter,
        final ImageView thumbnail,
        final VideoView videoView,
        final ImageView playButton
    ) {
        this.thumbnail = thumbnail;
        this.videoView = videoView;
        this.playButton = playButton;
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        this.thumbnail.setVisibility(View.VISIBLE);
        this.videoView.setVisibility(View.GONE);
        // Rewinding to 0 means the next start from the toggle listener plays from the beginning.
        this.videoView.seekTo(0);
        this.playButton.setImageResource(R.drawable.ic_play);
    }
}
