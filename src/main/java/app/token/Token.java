/*
 * Defines the abstract token: static factories and parsers each build a TypedToken whose first
 * character marks its kind, and subclasses answer the kind tests. Since everything made here is a
 * TypedToken, isSpecial can safely cast to it.
 */
package app.token;

import app.binary.ByteReader;
import app.ui.util.ActivityLauncher;
import app.util.TextUtils2;
import contact.DataInput;

import java.io.Serializable;

public abstract class Token extends Value implements Comparable<Token>,Serializable{

	public abstract boolean isTypeTwoOrThree();

	/**
	 * Prepends a one-character kind prefix to the random string from ActivityLauncher.jsonLogger,
	 * which TypedToken later reads as its kind; the other new* factories differ only in that
	 * prefix.
	 */
	public static Token newTokenC() {
		final String token = ActivityLauncher.jsonLogger.newRandomToken();
		return new TypedToken("c" + token);
	}

	public static Token newToken5() {
		final String token = ActivityLauncher.jsonLogger.newRandomToken();
		return new TypedToken("5" + token);
	}
	
	public static boolean equalsNullSafe(final Token t1, final Token t2) {
		return (t1 == null) ? t2 == null : t1.equals(t2);
	}

	/**
	 * Casts the input to ByteReader, so any other DataInput throws ClassCastException. A null
	 * array gives null, and null entries stay null at the same index.
	 */
	public static Token[] parseTokens(final DataInput in) {
		final String[] tokens = ((ByteReader)in).readStrings();
		if (tokens == null) {
			return null;
		}
		final Token[]arr=new Token[tokens.length]; for(int i=0;i<tokens.length;i++){final String token=tokens[i];
			arr[i]=token==null?null:new TypedToken(token);}return arr;
	}

	public abstract boolean isTypeNine();

	public abstract boolean isTypeOne();
	
	public abstract boolean isTypeOneToThree();

	public abstract boolean isTypeA();

	public static Token newTokenB() {
		final String token = ActivityLauncher.jsonLogger.newRandomToken();
		return new TypedToken("b" + token);
	}

	public static Token newTokenA() {
		final String token = ActivityLauncher.jsonLogger.newRandomToken();
		return new TypedToken("a" + token);
	}

	public abstract boolean isTypeFourOrFive();

	public static Token newToken4() {
		final String token = ActivityLauncher.jsonLogger.newRandomToken();
		return new TypedToken("4" + token);
	}

	/**
	 * Casts this to TypedToken to read its kind, so another Token subclass would throw here.
	 */
	public boolean isSpecial() {
		return isTypeNine() || ((TypedToken) this).kind == 'b';
	}

	public abstract boolean isTypeZero();

	public static Token parseToken(final DataInput in) {
		final String token = ((ByteReader)in).readString();
		return token == null ? null : new TypedToken(token);
	}

	/**
	 * Also maps strings that TextUtils2.isNullOrEmpty accepts to null, so the TypedToken
	 * constructor never reads a missing first character.
	 */
	public static Token parseTokenOrNull(final String token) {
		return TextUtils2.isNullOrEmpty(token) ? null : new TypedToken(token);
	}

	public static String toText(final Token t) {
		return t == null ? null : t.toString();
	}

	public abstract boolean isTypeFive();

}
