/*
 * Placeholder for a deleted message. It carries no data, encodes to an empty array, and uses the
 * localized deleted-message string as both label and name.
 */
package app.chat.store;

import com.lorvalix.R;

import app.image.loader.ImageLoader;
import app.media.KeyedPayload;
import app.media.MediaSource;
import app.sync.model.FormattedText;
import app.sync2.SyncService;

public class DeletedMessage implements MediaSource {
	/**
	 * The field initializer runs getUrl while the object is being built, so the service's
	 * resources must be reachable whenever an instance is created.
	 */
	public final FormattedText label = new FormattedText(this.getUrl());

	@Override
	public FormattedText getMeta() {
		return this.label;
	}

	@Override
	public byte getType() {
		return 45;
	}

	@Override
	public byte getFlags() {
		return 45;
	}

	@Override
	public String getUrl() {
		return SyncService.getResources().getString(R.string.str_this_message_was_deleted);
	}

	@Override
	public KeyedPayload getPayload() {
		return null;
	}

	@Override
	public byte[] getBytes() {
		return new byte[0];
	}

	@Override
	public String getName() {
		return this.getUrl();
	}

	@Override
	public int copyTo(final ImageLoader loader, final boolean copy) {
		return 0;
	}
}
