/*
 * Returns a video page to its idle look when playback ends. The thumbnail is shown again over a
 * hidden VideoView, the video is rewound to its start and the button shows the play icon, so the
 * next start plays from the beginning.
 */
package app.selector.media.collector.pager;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.lorvalix.R;

public class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    public final ImageView thumbnail;
    public final VideoView videoView;
    public final ImageView playButton;

    public VideoCompletionListener(CollectorPagerAdapter adapter, ImageView thumbnail, VideoView videoView, ImageView playButton) {
        this.thumbnail = thumbnail;
        this.videoView = videoView;
        this.playButton = playButton;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        thumbnail.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.GONE);
        videoView.seekTo(0);
        playButton.setImageResource(R.drawable.ic_play);
    }
}
