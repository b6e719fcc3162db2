/*
 * Holds one message record for the binary wire format. The constructor reads the fields from a
 * ByteReader in a fixed order, and toWire writes them back in that same order through a
 * PacketBuilder. fromBytes turns raw bytes into an instance.
 */
package app.message.dto;

import app.android.AndroidPlatform;
import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.util.TextUtils2;
import contact.ContactId;
import contact.DataInput;
import contact.ProtocolMarker;

public class MessageDto {
	public final Token fromSyncId;
	public final ContactId fromDeviceId;
	public final long messageId;
	public final byte type;
	public final String title;
	public final String attachKey;
	public final String image;

	//region SERIALIZATION
	//Creates a new deserialized instance of this artifact
	public MessageDto(DataInput stream) {
		ByteReader lr = (ByteReader)stream;
		// The leading int is a format marker that is read and thrown away; toWire writes 1 in this
		// slot.
		lr.readInt();
		fromSyncId = Token.parseToken(lr);
		fromDeviceId = lr.readMessage();
		messageId = lr.readLong();
		type = lr.readByte();
		title = lr.readString();
		attachKey = lr.readString();
		// The image bytes are kept as base64 text, and toWire decodes them back to bytes.
		image = TextUtils2.base64Encode(lr.readBytes());
	}
	
	//Serializes this instance
	public ProtocolMarker toWire() {
		byte[] imageBytes = TextUtils2.base64Decode(image);
		PacketBuilder co = new PacketBuilder();
		// The append order must match the constructor's read order, field for field, or the reader
		// will misread every later field.
		co.appendInt(1);
		co.appendId(fromSyncId);
		co.appendContact(fromDeviceId);
		co.appendLong(messageId);
		co.appendByte(type);
		co.appendString(title);
		co.appendString(attachKey);
		co.appendBytes(imageBytes);
			
		//Also write the named fields when enabled
		if (((AndroidPlatform)ActivityLauncher.platform).featureEnabled) {
			// These named copies follow the positional fields; the constructor stops after image,
			// so it never reads them.
			co.appendField("ver", 1);
			co.appendField("fromSyncId", fromSyncId);
			co.appendField("fromDeviceId", fromDeviceId);
			co.appendField("messageId", messageId);
			co.appendField("type", type);
			co.appendField("title", title);
			co.appendField("attachKey", attachKey);
			co.appendField("image", imageBytes);
		}
		
		//Return the buffer
		return co;
	}
	//endregion
	//region MAIN
	//Parses an instance of this artifact
	public static MessageDto fromBytes(byte[] eventBytes) {
		//Parse the data
		if (eventBytes==null) return null;
		DataInput sr = ActivityLauncher.readBuffer(eventBytes);
		return new MessageDto(sr);
	}
	//endregion
}
