package app.message;

import app.binary.PacketBuilder;
import contact.ProtocolMarker;

/** Container for an encoded message */
public class EncodedBody {
	//The raw form of this message
	public final byte[] bytes;
	
	//A text form of this message
	public final String text;
	
	//Creates a new instance from an encoded packet
	public EncodedBody(byte format, ProtocolMarker body) {
		//Encode the message
		PacketBuilder builder = (PacketBuilder)body;
		// The body must be a PacketBuilder or the cast throws; the format argument is not stored.
		this.bytes = builder.toBytes();
		this.text = builder.describe();
	}
	
	//Creates a new instance with only a text form
	public EncodedBody(byte format, String message) {
		// Text-only bodies carry no raw bytes, so bytes is null here.
		this.bytes = null;
		this.text = message;
	}
	
	@Override public String toString() {
		return text;
	}
}
