/*
 * Handles an audio page's play button. A null snapshot from the clip means there is nothing to
 * play, and a centered toast says so. Otherwise the clip is made or cleared as MediaGate's current
 * clip, and the button icon flips to match.
 */
package app.browser.media.item;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.audio.AudioClip;
import app.audio.PlaybackSnapshot;
import app.contact.activity.ThrottledClickListener;
import app.ui.AndroidUtils;

import chat.media.MediaGate;

import com.lorvalix.R;

public class AudioToggleListener extends ThrottledClickListener {
    public final AudioClip clip;
    public final ViewGroup container;
    public final ImageView playButton;

    public AudioToggleListener(
        final MediaBrowserPagerAdapter adapter,
        final boolean autoEnable,
        final AudioClip clip,
        final ViewGroup container,
        final ImageView playButton
    ) {
        super(autoEnable);
        this.clip = clip;
        this.container = container;
        this.playButton = playButton;
    }

    @Override
    public void onClicked(final View v) {
        final PlaybackSnapshot snapshot = this.clip.snapshot();
        // A null snapshot is treated as the media file being absent, and the button icon is left
        // as it was.
        if (snapshot == null) {
            final String hint = this.container.getContext().getString(R.string.str_media_file_does_not_exist);
            AndroidUtils.makeCenteredToast(hint);
        } else {
            // The icon shows the next action: pause once this clip is made current, play once the
            // current clip is cleared.
            if (snapshot.playing) {
                MediaGate.setCurrent(null);
                this.playButton.setImageResource(R.drawable.ic_play);
            } else {
                MediaGate.setCurrent(this.clip);
                this.playButton.setImageResource(R.drawable.ic_pause);
            }
        }
    }
}
