/*
 * Wraps a ThumbnailImage decoded from the payload, labels it with the localized image word, and
 * offers it as the payload, the bytes and, through its key, the name. copyTo resolves the cached
 * attachment file for the key and asks the loader to size it.
 */
package app.chat.store;

import com.lorvalix.R;

import app.image.loader.ImageLoader;
import app.media.KeyedPayload;
import app.media.MediaSource;
import app.sync.model.FormattedText;
import app.sync2.SyncService;

public class ImageMessage2 implements MediaSource {
	public FormattedText label;
	public ThumbnailImage image;

	public ImageMessage2(final byte[] image) {
		this.image = new ThumbnailImage(image);
		this.label = new FormattedText(this.getUrl());
	}

	@Override
	public String getUrl() {
		return SyncService.getResources().getString(R.string.str_image);
	}

	@Override
	public FormattedText getMeta() {
		return this.label;
	}

	@Override
	public byte getType() {
		return 36;
	}

	@Override
	public byte getFlags() {
		return 36;
	}

	@Override
	public KeyedPayload getPayload() {
		return this.image;
	}

	@Override
	public byte[] getBytes() {
		return this.image.getBytes();
	}

	@Override
	public String getName() {
		return this.image.key;
	}

	@Override
	public int copyTo(final ImageLoader loader, final boolean opt) {
		final String key = this.image.key;

		// The type byte 36 matches getType, and opt is passed through to resolveTypedFile. The
		// size arguments are the image's height, then its width, in that order.
		loader.loadIntoSize(SyncService.INSTANCE.attachmentCache.resolveTypedFile((byte) 36, opt, key), this.image.getHeight(), this.image.getWidth());

		// Returns 1 for the single load it requested.
		return 1;
	}

}
