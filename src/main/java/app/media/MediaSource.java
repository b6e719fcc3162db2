/*
 * Read-only media source contract: URL, name, type, flags, bytes, formatted metadata and payload,
 * plus copying into an ImageLoader.
 */
package app.media;

import app.image.loader.ImageLoader;
import app.sync.model.FormattedText;

public interface MediaSource {
	
	public String getUrl();

	public FormattedText getMeta();
	
	public KeyedPayload getPayload();

	public String getName();
	
	byte getFlags();

	public byte getType();
	
	public byte[] getBytes();
	
	public int copyTo(ImageLoader loader, boolean mask);
}
