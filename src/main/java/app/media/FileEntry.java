/*
 * Another TimedPayload subtype with no members of its own.
 */
package app.media;

public interface FileEntry extends TimedPayload {

}
