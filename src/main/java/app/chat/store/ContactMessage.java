/*
 * Decodes a contact payload of two strings, a first name then a phone number, and getBytes writes
 * them back in the same order, so a re-encoded payload has the layout the constructor reads. The
 * label is the localized contact word, ": " and the first name, built once in the constructor.
 * getName yields the phone rather than the name, and no keyed payload or image is offered.
 */
package app.chat.store;

import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.image.loader.ImageLoader;
import app.media.KeyedPayload;
import app.media.MediaSource;
import app.sync.model.FormattedText;
import app.sync2.SyncService;
import app.util.StringUtils;
import app.ui.util.ActivityLauncher;
import com.lorvalix.R;

public class ContactMessage implements MediaSource {
	public final FormattedText label;

	@Override
	public FormattedText getMeta() {
		return this.label;
	}

	public String firstName;
	public String phone;

	public ContactMessage(final byte[] document) {
		final ByteReader reader = ActivityLauncher.readBuffer(document);
		this.firstName = reader.readString();
		this.phone = reader.readString();

		// label is final and built here, so later edits to the public firstName or phone fields do
		// not change the displayed text.
		this.label = new FormattedText(this.getUrl());
	}

	@Override
	public String getUrl() {
		return StringUtils.builderOf(SyncService.getResources().getString(R.string.str_contact), ": ").append(this.firstName).toString();
	}

	@Override
	public byte getType() {
		return 41;
	}

	@Override
	public byte getFlags() {
		return 41;
	}

	@Override
	public KeyedPayload getPayload() {
		return null;
	}

	@Override
	public byte[] getBytes() {
		final PacketBuilder builder = new PacketBuilder();
		builder.appendString(this.firstName);
		builder.appendString(this.phone);
		return builder.toBytes();
	}

	@Override
	public String getName() {
		return this.phone;
	}

	@Override
	public int copyTo(final ImageLoader loader, final boolean copy) {
		return 0;
	}
}
