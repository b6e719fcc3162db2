/*
 * Forwards drags on an audio page's seek bar to the clip's MediaPlayer, using the bar's progress
 * value directly as the seek target; the two tracking callbacks do nothing.
 */
package app.browser.media.item;

import android.media.MediaPlayer;
import android.widget.SeekBar;

import app.audio.AudioClip;

public class AudioSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final AudioClip player;

    public AudioSeekListener(
        final MediaBrowserPagerAdapter adapter,
        final AudioClip player
    ) {
        this.player = player;
    }

    @Override
    public void onProgressChanged(
        final SeekBar seekBar,
        final int progress,
        final boolean fromUser
    ) {
        // A setProgress call made from code arrives with fromUser false and is ignored, so
        // building the page never moves the player.
        if (this.player != null && fromUser) {
            final MediaPlayer mediaPlayer = this.player.player;
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(progress);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
    }
}
