/*
 * KeyedPayload subtype adding no members; implementors supply just a key and bytes.
 */
package app.media;

public interface PayloadItem extends KeyedPayload {
	

}
