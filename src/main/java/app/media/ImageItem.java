/*
 * TimedPayload that also exposes a width, a height and an Android Bitmap.
 */
package app.media;

import android.graphics.Bitmap;

public interface ImageItem extends TimedPayload {

	public int getWidth();
	public int getHeight();
	public Bitmap getBitmap();
	
}
