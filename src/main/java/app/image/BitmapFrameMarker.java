/*
 * Empty marker interface for bitmap frame types; declares no methods.
 */
package app.image;

public interface BitmapFrameMarker {
	
}
