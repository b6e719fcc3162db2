/*
 * Wraps a CompositeKeyRecord decoded from the payload, labels it with the localized sticker word,
 * and exposes the record as the payload, the bytes and, through its key, the name. copyTo resolves
 * the cached sticker file under type byte 39 and hands it to the loader.
 */
package app.chat.store;

import com.lorvalix.R;

import app.image.loader.ImageLoader;
import app.media.KeyedPayload;
import app.media.MediaSource;
import app.sync.model.FormattedText;
import app.sync2.SyncService;

public class StickerMessage implements MediaSource {
	public final FormattedText label;

	@Override
	public FormattedText getMeta() {
		return this.label;
	}

	public CompositeKeyRecord sticker;

	public StickerMessage(final byte[] sticker) {
		this.sticker = new CompositeKeyRecord(sticker);
		this.label = new FormattedText(this.getUrl());
	}

	@Override
	public String getUrl() {
		return SyncService.getResources().getString(R.string.str_sticker);
	}

	@Override
	public byte getType() {
		return 39;
	}

	@Override
	public byte getFlags() {
		return 0;
	}

	@Override
	public KeyedPayload getPayload() {
		return this.sticker;
	}

	@Override
	public byte[] getBytes() {
		return this.sticker.getBytes();
	}

	@Override
	public String getName() {
		return this.sticker.getKey();
	}

	@Override
	public int copyTo(final ImageLoader loader, final boolean opt) {
		final String key = this.sticker.getKey();
		// The record's flags and status fields are passed, in that order, as the two size
		// arguments. Returns 1 for the single load.
		loader.loadIntoSize(SyncService.INSTANCE.attachmentCache.resolveTypedFile((byte) 39, opt, key), this.sticker.flags, this.sticker.status);
		return 1;
	}

}
