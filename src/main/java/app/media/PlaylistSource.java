/*
 * MediaSource subtype with no added members; it differs from MediaSource only in type.
 */
package app.media;

public interface PlaylistSource extends MediaSource {

}
