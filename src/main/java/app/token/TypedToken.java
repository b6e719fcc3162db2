/*
 * The concrete token keeps its full text and caches the first character as its kind. Each kind
 * test compares that character, and equality, hashing and ordering use kind and text.
 */
package app.token;

public class TypedToken extends Token {
	public final char kind;
	public final String text;

	public TypedToken(final String token) {
		this.text = token;
		// Requires a non-null, non-empty string; charAt(0) throws otherwise.
		this.kind = token.charAt(0);
	}

	@Override
	public boolean isTypeTwoOrThree() {
		final char kind = this.kind;
		return kind == '2' || kind == '3';
	}

	@Override
	public int hashCode() {
		return text.hashCode();
	}

	@Override
	public boolean isTypeNine() {
		final char kind = this.kind;
		return kind == '9';
	}

	@Override
	public boolean isTypeOne() {
		final char kind = this.kind;
		return kind == '1';
	}

	@Override
	public boolean isTypeOneToThree() {
		final char kind = this.kind;
		return kind == '1' || kind == '2' || kind == '3';
	}

	@Override
	public boolean isTypeA() {
		final char kind = this.kind;
		return kind == 'a';
	}

	@Override
	public String toString() {
		return text;
	}

	@Override
	public boolean isTypeFourOrFive() {
		final char kind = this.kind;
		return kind == '4' || kind == '5';
	}

	@Override
	public boolean isTypeZero() {
		final char kind = this.kind;
		return kind == '0';
	}

	@Override
	public boolean isTypeFive() {
		final char kind = this.kind;
		return kind == '5';
	}
	
	@Override
	public boolean equals(final Object o) {
		final TypedToken other = (TypedToken) o;
		return other != null && this.kind == other.kind && this.text.equals(other.text);
	}

	@Override
	public int compareTo(final Token o) {
		final TypedToken other=(TypedToken)o;
		final char thisKind = this.kind;
		final char otherKind = other.kind;
		// Orders by kind character first, then by full text; e.g. "a9" sorts before "b1" because
		// 'a' < 'b', whatever follows.
		return thisKind == otherKind ? this.text.compareTo(other.text) : (thisKind < otherKind ? -1 : 1);
	}
}
