package app.message;

import app.android.AndroidPlatform;
import app.binary.ByteReader;
import app.form.logic.Marker;
import app.form.logic.Tagged;
import app.image.BitmapFrames;
import app.ui.util.ActivityLauncher;
import contact.DataInput;

/** Represents a 'request' to open a new connection with a remote device */
public class HandshakeState {
	//region FIELDS
	//Remote identifier
	public final Marker key;
	
	//Handshake keys
	public final Tagged cipher;
	//endregion
	
	//region CONSTRUCTION
	//Creates a new instance of this request
	public HandshakeState(DataInput in) {
		// Reads in fixed order: key string, frames bytes, thumbnail bytes; the stream must match
		// this order.
		ByteReader lr = (ByteReader)in;
		key = ActivityLauncher.parseEvraLioSafe(lr.readString());
		// A fresh session store is created per handshake, then filled from the stream.
		cipher = ((AndroidPlatform)ActivityLauncher.platform).newSessionStore();
		BitmapFrames ke = (BitmapFrames)cipher;
		ke.setFrames(lr.readBytes());
		ke.setThumbnails(lr.readBytes());
	}
	//endregion
}
