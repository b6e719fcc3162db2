/*
 * Renders stored rows of the plain set kinds as text for table dumps.
 */
package app.localdb.storage;

import app.db.roster.RosterFilter;
import app.ui.util.ActivityLauncher;
import app.binary.ByteReader;
import app.util.DateUtils2;

import java.util.Arrays;

public class DefaultSetKind extends SetKind {

	public DefaultSetKind(int code, String label) {
		super(code, label);
	}

	@Override
	public String describe(byte[] c, byte[] d) {
		// RosterFilter needs both blobs, so if either is null the result is null.
		if (c == null || d == null) {
			return null;
		}
		RosterFilter rosterFilter = new RosterFilter(c, d, false);
		return Arrays.toString(rosterFilter.getUsers());
	}

	@Override
	public String describe(byte[] d) {
		// Reads the first long of the meta blob and formats it as a date-time.
		return d == null ? null : DateUtils2.formatDateTime(ActivityLauncher.readBuffer(d).readLong());
	}

}
