/*
 * Wraps a CachedImage decoded from the payload and exposes it as the keyed payload, as the bytes
 * and, through its key, as the name. The label shows the record's caption, falling back to the
 * localized document word.
 */
package app.chat.store;

import com.lorvalix.R;

import app.image.loader.ImageLoader;
import app.media.KeyedPayload;
import app.media.MediaSource;
import app.sync.model.FormattedText;
import app.sync2.SyncService;
import app.util.TextUtils2;

public class DocumentMessage implements MediaSource {
	public final FormattedText label;

	@Override
	public FormattedText getMeta() {
		return this.label;
	}

	public CachedImage document;

	public DocumentMessage(final byte[] document) {
		this.document = new CachedImage(document);
		// Must follow the record assignment, because getUrl reads document.caption.
		this.label = new FormattedText(this.getUrl());
	}

	@Override
	public String getUrl() {
		final String label = this.document.caption;

		// A null or an empty caption both fall back: caption "" gives the generic document string,
		// while "report.pdf" is shown as is.
		if (TextUtils2.isNullOrEmpty(label)) {
			return SyncService.getResources().getString(R.string.str_document);
		}

		return label;
	}

	@Override
	public byte getType() {
		return 43;
	}

	@Override
	public byte getFlags() {
		return 43;
	}

	@Override
	public KeyedPayload getPayload() {
		return this.document;
	}

	@Override
	public byte[] getBytes() {
		return this.document.getBytes();
	}

	@Override
	public String getName() {
		return this.document.key;
	}

	@Override
	public int copyTo(final ImageLoader loader, final boolean copy) {
		return 0;
	}
}
