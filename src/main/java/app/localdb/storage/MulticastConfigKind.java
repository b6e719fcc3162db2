/*
 * Set kind for multicast configuration rows. Its dump rendering reads a string from c into a
 * ByteStringMap and shows empty text, or null when either blob is null.
 */
package app.localdb.storage;

import app.ui.util.ActivityLauncher;
import contact.DataInput;
import app.binary.ByteReader;
import app.util.ByteStringMap;

public class MulticastConfigKind extends SetKind {

	public MulticastConfigKind(int code, String label) {
		super(code, label);
	}

	@Override
	public String describe(byte[] c, byte[] d) {
		if (c == null || d == null) {
			return null;
		}
		DataInput input = ActivityLauncher.readBuffer(c);
		new ByteStringMap(((ByteReader) input).readString());
		return "";
	}
}
