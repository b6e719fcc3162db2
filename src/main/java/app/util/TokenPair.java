/*
 * Holds two optional tokens parsed from one serialized list string and compares pairs by both
 * positions.
 */
package app.util;

import app.token.Token;
import contact.ListSerializer;

import java.util.Iterator;

public class TokenPair {
	public final Token first;
	public final Token second;

	public TokenPair(final String data) {
		final Iterator<String> i = ListSerializer.parseIterator(data);
		// Reads exactly two items from ListSerializer's iterator; empty items become null tokens.
		this.first = Token.parseTokenOrNull(i.next());
		this.second = Token.parseTokenOrNull(i.next());
	}

	@Override
	public int hashCode() {
		// Weighting the second hash by 13 usually gives a swapped pair a different hash.
		return (first == null ? 0 : first.hashCode())
				+ 13 * (second == null ? 0 : second.hashCode());
	}

	@Override
	public boolean equals(final Object other) {
		final TokenPair p = (TokenPair) other;
		return Token.equalsNullSafe(this.first, p.first)
				&& Token.equalsNullSafe(this.second, p.second);
	}
}
