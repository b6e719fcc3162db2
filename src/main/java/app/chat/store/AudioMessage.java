/*
 * Wraps an audio payload as a MediaSource. The constructor parses the bytes once into a
 * CachedPhoto kept in mediaInfo, and the payload, name and byte getters all delegate to it. getUrl
 * and the meta text both use the localized audio string resource.
 */
package app.chat.store;

import com.lorvalix.R;

import app.image.loader.ImageLoader;
import app.media.KeyedPayload;
import app.media.MediaSource;
import app.sync.model.FormattedText;
import app.sync2.SyncService;

public class AudioMessage implements MediaSource {

    public CachedPhoto mediaInfo;
    public final FormattedText content;

    public AudioMessage(byte[] payload) {
        mediaInfo = new CachedPhoto(payload);
        content = new FormattedText(SyncService.getResources().getString(R.string.str_audio));
    }

    @Override
    public String getUrl() {
        return SyncService.getResources().getString(R.string.str_audio);
    }

    @Override
    public FormattedText getMeta() {
        return content;
    }

    @Override
    public KeyedPayload getPayload() {
        return mediaInfo;
    }

    @Override
    public String getName() {
        return mediaInfo.key;
    }

    @Override
    public byte[] getBytes() {
        return mediaInfo.getBytes();
    }

    @Override
    public int copyTo(ImageLoader l, boolean b) {
        return 0;
    }

    @Override
    public byte getFlags() {
        return 34;
    }

    /**
     * Returns 34, the code for which ChatMessage.createPayload builds an AudioMessage.
     */
    @Override
    public byte getType() {
        return 34;
    }
}
