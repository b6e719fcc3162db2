/*
 * Plain text message: the payload is decoded as UTF-8, the string serves as url, name and label,
 * and getBytes encodes it back to UTF-8. No keyed payload or image is involved.
 */
package app.chat.store;

import app.image.loader.ImageLoader;
import app.media.KeyedPayload;
import app.media.MediaSource;
import app.sync.model.FormattedText;
import app.util.TextUtils2;

public class TextMessage implements MediaSource {
	public final FormattedText label;

	@Override
	public FormattedText getMeta() {
		return this.label;
	}

	public String text;

	public TextMessage(final byte[] document) {
		this.text = TextUtils2.decodeUtf8(document);
		// The label is decoded from the bytes again instead of reusing text, so it stays fixed at
		// construction while the public text field may change.
		this.label = new FormattedText(TextUtils2.decodeUtf8(document));
	}

	@Override
	public String getUrl() {
		return this.text;
	}

	@Override
	public byte getType() {
		return 32;
	}

	@Override
	public byte getFlags() {
		return 0;
	}

	@Override
	public KeyedPayload getPayload() {
		return null;
	}

	@Override
	public byte[] getBytes() {
		return TextUtils2.utf8Bytes(this.text);
	}

	@Override
	public String getName() {
		return this.text;
	}

	@Override
	public int copyTo(final ImageLoader loader, final boolean copy) {
		return 0;
	}
}
