/*
 * Renders a mute row by reading the enabled boolean and the expiry long from c, giving text such
 * as true followed by the formatted date.
 */
package app.localdb.storage;

import app.ui.util.ActivityLauncher;
import app.binary.ByteReader;
import app.util.DateUtils2;

public class MuteNotificationKind extends SetKind {

	public MuteNotificationKind(int code, String label) {
		super(code, label);
	}

	@Override
	public String describe(byte[] c, byte[] d) {
		if (c == null || d == null) {
			return null;
		}
		ByteReader reader = ActivityLauncher.readBuffer(c);
		boolean enabled = reader.readBoolean();
		long expires = reader.readLong();
		return enabled + ", " + DateUtils2.formatDateTime(expires);
	}

}
