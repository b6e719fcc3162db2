/*
 * Set kind whose c blob is a count-prefixed list of tokens, decoded into an LruKeySet bounded by
 * capacity.
 */
package app.localdb.storage;

import app.ui.util.ActivityLauncher;
import app.binary.ByteReader;
import app.token.Token;
import app.util.LruKeySet;

import java.util.Iterator;

public class LruSetKind extends SetKind {

	public final int capacity;

	public LruSetKind(int code, String label, int capacity) {
		super(code, label);
		this.capacity = capacity;
	}

	@Override
	public String describe(byte[] c, byte[] d) {
		// Joins the decoded tokens with commas in the set's iteration order, so a two-token blob
		// gives "A, B".
		if (c == null) {
			return null;
		}
		StringBuilder sb1 = new StringBuilder();
		LruKeySet items = decodeSet(c);
		Iterator< Token > it = items.getKeySet().iterator();
		while (it.hasNext()) {
			Token next = it.next();
			sb1.append(next);
			if (it.hasNext()) {
				sb1.append(", ");
			}
		}
		return sb1.toString();
	}

	public LruKeySet decodeSet(byte[] buffer) {
		if (buffer == null) {
			return new LruKeySet(this.capacity);
		}
		ByteReader reader = ActivityLauncher.readBuffer(buffer);
		// The layout is an int count followed by that many tokens read one after another; a count
		// of 2 reads two tokens.
		int count = reader.readInt();
		LruKeySet items = new LruKeySet(capacity);
		for (int i = 0; i < count; i++) {
			Token jid = Token.parseToken(reader);
			items.add(jid);
		}
		return items;
	}

}
