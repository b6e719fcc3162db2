/*
 * TimedPayload subtype without members; implementors supply timestamp, key and bytes.
 */
package app.media;

public interface StreamEntry extends TimedPayload {

}
