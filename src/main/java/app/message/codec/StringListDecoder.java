package app.message.codec;

import app.binary.ByteReader;
import app.form.logic.Tagged;
import app.image.BitmapFrames;
import app.ui.util.ActivityLauncher;
import app.util.TextUtils2;

//Decodes the string lists held by a pair of encoded payloads
public class StringListDecoder {
	//region PAYLOAD
	//Creates a new instance of this payload decoder
	public StringListDecoder(Tagged bits) {
		// Cast happens before the null check; a null bits casts fine and is then skipped.
		BitmapFrames ke = (BitmapFrames)bits;
		if (bits!=null) {
			// Results are decoded for validation only and are not kept.
			decodeStrings(ke.encodeFrames());
			decodeStrings(ke.encodeThumbnails());
		}
	}
	
	//Decode a counted list of byte entries as strings
	public String[] decodeStrings(byte[] payload) {
		if (payload==null) return null;
		ByteReader br = ActivityLauncher.readBuffer(payload);
		int count = br.readInt();
		// Bounding count by payload length stops a corrupt count from allocating a huge array.
		if (count<0 || count>payload.length) throw new IllegalArgumentException("Invalid string count: " + count);
		String[] items = new String[count];
		for (int i=0; i<items.length; i++) {
			byte[] item = br.readBytes();
			// Null entries stay null; others become Base64 text.
			items[i] = item==null?null:TextUtils2.base64Encode(item);
		}
		return items;
	}
	//endregion
}
