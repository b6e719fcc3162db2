package app.message;

import app.binary.PacketBuilder;
import contact.ProtocolMarker;

/** Container for an encoded message */
public class EncodedBody {
	//The raw form of this message
	public final byte[] message;
	
	//A text form of this message
	public final String signature;
	
	//Creates a new instance from an encoded packet
	public EncodedBody(byte format, ProtocolMarker body) {
		//Encode the message
		PacketBuilder builder = (PacketBuilder)body;
		// The body must be a PacketBuilder or the cast throws; the format argument is not stored.
		this.message = builder.toBytes();
		this.signature = builder.describe();
	}
	
	//Creates a new instance with only a text form
	public EncodedBody(byte format, String message) {
		// Text-only bodies carry no raw bytes, so message is null here.
		this.message = null;
		this.signature = message;
	}
	
	@Override public String toString() {
		return signature;
	}
}
