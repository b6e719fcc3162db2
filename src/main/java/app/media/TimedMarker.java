/*
 * Empty TimedPayload subtype whose only contract is timestamp, key and bytes.
 */
package app.media;

public interface TimedMarker extends TimedPayload {
	

}
