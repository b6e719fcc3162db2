/*
 * MediaSource subtype declaring nothing more; implementors provide every MediaSource method.
 */
package app.media;

public interface StreamSource extends MediaSource {
	
}
