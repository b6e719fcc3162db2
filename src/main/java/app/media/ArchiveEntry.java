/*
 * Subtype of TimedPayload adding no members beyond timestamp, key and bytes.
 */
package app.media;

public interface ArchiveEntry extends TimedPayload {

}
