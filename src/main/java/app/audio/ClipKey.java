/*
 * Immutable identity of a clip: two keys are equal when id, owner (compared null-safely) and uri
 * all match.
 */
package app.audio;

import android.net.Uri;

import app.token.Token;

public class ClipKey {
	public final Token owner;
	public final long id;
	public final Uri uri;
	public ClipKey(Token t, long i, Uri u){
		owner = t;
		id = i;
		uri = u;
	}
	@Override
	public boolean equals(Object other){
		ClipKey ck = (ClipKey)other;
		return id == ck.id && Token.equalsNullSafe(owner, ck.owner) && uri.equals(ck.uri);
	}
	@Override
	public int hashCode(){
		// The sum is formed as a long and then narrowed to int, which keeps its low 32 bits.
		long hash = id + (owner == null ? 0 : owner.hashCode())*13 + uri.hashCode()*27;
		return (int)hash;
	}
}
