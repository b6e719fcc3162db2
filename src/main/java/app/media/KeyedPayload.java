/*
 * Contract pairing a String key with a byte array of payload data.
 */
package app.media;

public interface KeyedPayload {
	
	public String getKey();
	public byte[] getBytes();

}
