/*
 * Decodes a link preview made of a format byte and four strings (title, subtitle, url, text), and
 * serialize writes them back in the same order. Only the text is shown: it serves as label, url
 * and name, while the other three strings are carried for re-encoding.
 */
package app.chat.store;

import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.image.loader.ImageLoader;
import app.media.KeyedPayload;
import app.media.PlaylistSource;
import app.sync.model.FormattedText;
import app.ui.util.ActivityLauncher;

public class LinkPreviewMessage implements PlaylistSource {
	public FormattedText label;
	public String title;
	public String subtitle;
	public String url;
	public String text;

	public LinkPreviewMessage(final byte[] document) {
		final ByteReader reader = ActivityLauncher.readBuffer(document);
		// leading format byte, not used
		reader.readByte();
		this.title = reader.readString();
		this.subtitle = reader.readString();
		this.url = reader.readString();
		this.text = reader.readString();
		// The label wraps text directly rather than going through getUrl, which returns the same
		// string.
		this.label = new FormattedText(this.text);
	}

	@Override
	public String getUrl() {
		return this.text;
	}

	@Override
	public FormattedText getMeta() {
		return this.label;
	}

	@Override
	public byte getType() {
		return 44;
	}

	@Override
	public byte getFlags() {
		return 0;
	}

	@Override
	public KeyedPayload getPayload() {
		return null;
	}

	public byte[] serialize() {

		final PacketBuilder builder = new PacketBuilder();
		// The reader discards this byte, so 1 is written whatever value was read.
		builder.appendByte((byte) 1);
		builder.appendString(this.title);
		builder.appendString(this.subtitle);
		builder.appendString(this.url);
		builder.appendString(this.text);
		final byte[] payload = builder.toBytes();

		return payload;
	}

	@Override
	public byte[] getBytes() {
		// getBytes and serialize give identical output.
		return this.serialize();
	}

	@Override
	public String getName() {
		return this.text;
	}

	@Override
	public int copyTo(final ImageLoader loader, final boolean opt) {
		return 0;
	}
}
