/*
 * KeyedPayload that also carries a long timestamp alongside its key and bytes.
 */
package app.media;

public interface TimedPayload extends KeyedPayload {
	
	public long getTimestamp();
	
}
