/*
 * Builds media browser pages from the item list held by MediaSectionStore, reading it afresh on
 * every call so that count, lookup and page creation see the same list. Each item is cast to
 * FileMessage, and its status picks the page. Video pages pair a thumbnail with a VideoView and
 * toggle listener. Audio and voice pages bind a seek bar and play button to an AudioClip from
 * MediaGate. Other items fall back to the base class page. getItemPosition maps a page back to its
 * item so the pager can drop pages whose item left the list.
 */
package app.browser.media.item;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import app.audio.AudioClip;
import app.audio.PlaybackSnapshot;
import app.browser.media.section.MediaSectionStore;
import app.chat.store.FileMessage;
import app.dialog.BaseMediaPagerActivity;
import app.image.loader.ImageLoader;
import app.media.SerializableItem;
import app.token.Token;
import app.util.DateUtils2;

import chat.media.MediaGate;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.lorvalix.R;

import java.io.File;
import java.util.List;

public class MediaBrowserPagerAdapter extends app.dialog.MediaPagerAdapter {
    public MediaBrowserPagerAdapter(final BaseMediaPagerActivity activity) {
        super(activity);
    }

    @Override
    public int getCount() {
        // A list that has not been set yet counts as zero pages.
        final List<SerializableItem> items = MediaSectionStore.getInstance().getItems();
        return items == null ? 0 : items.size();
    }

    /**
     * Returns null when id is at or past the list size. Example: with 3 items, id 2 gives the
     * third item and id 3 gives null.
     */
    public SerializableItem getItem(final int id) {
        SerializableItem result = null;
        final List<SerializableItem> items = MediaSectionStore.getInstance().getItems();
        if (!items.isEmpty() && items.size() > id) {
            result = items.get(id);
        }
        return result;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        final View view;
        // Every item reaching here is cast to FileMessage, so the store's list must hold only file
        // messages.
        final SerializableItem item = MediaSectionStore.getInstance().getItems().get(position);
        final FileMessage fileMessage = (FileMessage) item;
        final File file = fileMessage.file;
        // 35: video, 34: audio, 42: voice record
        if (fileMessage.status == 35) {
            final LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.selector_video_collector_pager, null);
            // A tap on the page body toggles the toolbar, while the play button wrapper gets its
            // own listener below.
            view.setOnClickListener(new VideoTapListener(this));
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            final ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnailImageView);
            final VideoView videoView = (VideoView) view.findViewById(R.id.videoView);
            final ImageView playButton = (ImageView) view.findViewById(R.id.playButton);
            final FrameLayout playButtonWrapper = (FrameLayout) view.findViewById(R.id.playButtonWrapper);

            // The video file itself is handed to the image loader to fill the thumbnail, and
            // dontAnimate makes it appear without a transition.
            final RequestBuilder<Drawable> request = ImageLoader.loadDrawable(activity, file);
            request.apply(new RequestOptions().dontAnimate());
            request.into(thumbnail);

            playButton.setImageResource(R.drawable.ic_play);

            // When playback ends, this listener shows the thumbnail again, hides the video,
            // rewinds it and resets the icon.
            videoView.setOnCompletionListener(new VideoCompletionListener(this, thumbnail, videoView, playButton));
            videoView.setVideoPath(file.getAbsolutePath());
            videoView.setTag(file);

            // Only the wrapper, not the page body, starts or pauses the video.
            playButtonWrapper.setOnClickListener(new VideoToggleListener(this, false, videoView, playButton, thumbnail));
        } else if (fileMessage.status == 34 || fileMessage.status == 42) {
            final LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.media_browser_item_audio, null);
            view.setOnClickListener(new AudioTapListener(this));
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            final TextView timerText = (TextView) view.findViewById(R.id.audio_current_duration);
            final ImageView playButton = (ImageView) view.findViewById(R.id.audio_play);
            final SeekBar seekbar = (SeekBar) view.findViewById(R.id.audio_seekbar);
            final ImageView image = (ImageView) view.findViewById(R.id.audioImageView);
            // Status 34 shows the audio attachment icon; status 42 shows the record icon.
            final int res = fileMessage.status == 34 ? R.drawable.ic_vo_attach_audio : R.drawable.ic_vo_attach_record;
            image.setImageResource(res);

            final Token token = fileMessage.chatJid;
            // MediaGate.getPlayer is keyed by the chat token, this negated row id and the file's
            // URI; row 17 gives timestamp -17.
            final long timestamp = fileMessage.rowId * -1L;
            final AudioClip clip = MediaGate.getPlayer(token, timestamp, Uri.fromFile(file));

            // The listener is attached before setProgress below, but that call reports fromUser
            // false, so it does not seek the player.
            seekbar.setOnSeekBarChangeListener(new AudioSeekListener(this, clip));

            // A playing clip shows the pause icon and its current position. A stopped clip shows
            // the play icon and its total duration. With no snapshot, the timer reads zero and the
            // bar keeps its layout defaults.
            final PlaybackSnapshot snapshot = clip.snapshot();
            if (snapshot != null) {
                // Max is set before progress because SeekBar clamps progress to the current max; a
                // 90000 position set against the default max of 100 would be cut to 100.
                seekbar.setMax(snapshot.duration);
                seekbar.setProgress(snapshot.position);
                if (snapshot.playing) {
                    playButton.setImageResource(R.drawable.ic_pause);
                    timerText.setText(DateUtils2.formatClock(snapshot.position));
                } else {
                    playButton.setImageResource(R.drawable.ic_play);
                    timerText.setText(DateUtils2.formatClock(snapshot.duration));
                }
            } else {
                playButton.setImageResource(R.drawable.ic_play);
                timerText.setText(DateUtils2.formatClock(0L));
            }

            // The listener uses container only to get the Context for its missing-file toast.
            playButton.setOnClickListener(new AudioToggleListener(this, false, clip, container, playButton));
        } else {
            // Any other status falls back to the base class page for the file.
            view = createPageView(container, file);
            // The page keeps its media item under the mediaPageItem tag key
            view.setTag(R.id.mediaPageItem, item);
        }
        return view;
    }

    @Override
    public int getItemPosition(final Object object) {
        final View view = (View) object;
        // Video and audio pages have no mediaPageItem tag, so item is null here and indexOf looks for null.
        final SerializableItem item = (SerializableItem) view.getTag(R.id.mediaPageItem);
        final int result;
        // Example: an item now at index 4 keeps its page at position 4. An item removed from the
        // store gives -1, which maps to POSITION_NONE, so the pager discards that page.
        final int index = MediaSectionStore.getInstance().getItems().indexOf(item);
        if (index < 0) {
            result = POSITION_NONE;
        } else {
            result = index;
        }
        return result;
    }
}
