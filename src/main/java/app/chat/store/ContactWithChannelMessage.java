/*
 * Leaves decoding and encoding to a PhotoMessage, which is also handed out as the keyed payload.
 * The label is taken from getUrl once at construction, while getUrl itself reads the wrapped
 * record each time it is called.
 */
package app.chat.store;

import android.content.res.Resources;

import com.lorvalix.R;

import app.image.loader.ImageLoader;
import app.media.KeyedPayload;
import app.media.MediaSource;
import app.sync.model.FormattedText;
import app.sync2.SyncService;
import app.util.StringUtils;
import contact.ProtocolConstants;

/**
 * Wraps a contact payload; the label switches to a channel wording when the contact id is a
 * channel's, and gains the title after a colon when one is present.
 */
public class ContactWithChannelMessage implements MediaSource {
	public final FormattedText label;
	public PhotoMessage contact;

	public ContactWithChannelMessage(final byte[] payload) {
		// The record must exist before the label is built, since getUrl reads its info and title
		// fields.
		this.contact = new PhotoMessage(payload);
		this.label = new FormattedText(this.getUrl());
	}

	@Override
	public String getUrl() {
		final Resources res = SyncService.getResources();
		String label = res.getString(R.string.str_contact);

		if (ProtocolConstants.isChannelToken(this.contact.info)) {
			// The channel string replaces the contact string rather than being appended to it.
			// With a null title this single word is the whole label, with no colon.
			label = res.getString(R.string.str_channel);
		}

		String title = this.contact.title;
		if (title != null) {
			label = StringUtils.concat(label, ": ", title);
		}

		return label;
	}

	@Override
	public FormattedText getMeta() {
		return this.label;
	}

	@Override
	public byte getType() {
		return 38;
	}

	@Override
	public byte getFlags() {
		return 38;
	}

	@Override
	public KeyedPayload getPayload() {
		return this.contact;
	}

	@Override
	public byte[] getBytes() {
		// Bytes come straight from the wrapped record, so the encoding always matches what
		// PhotoMessage reads.
		return this.contact.getBytes();
	}

	@Override
	public String getName() {
		this.contact.getKey();
		return null;
	}

	@Override
	public int copyTo(final ImageLoader loader, final boolean copy) {
		return 0;
	}
}
