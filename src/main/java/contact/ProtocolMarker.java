package contact;

import app.token.Token;

/**
 * A packet being written: the append methods of PacketBuilder, each returning the packet so calls
 * can be chained.
 */
public interface ProtocolMarker {

   ProtocolMarker appendByte(byte value);

   ProtocolMarker appendBytes(byte[] values);

   ProtocolMarker appendContact(ContactId contact);

   ProtocolMarker appendDouble(double value);

   ProtocolMarker appendField(String name, Object value);

   ProtocolMarker appendId(Token token);

   ProtocolMarker appendIds(Token[] tokens);

   ProtocolMarker appendInt(int value);

   ProtocolMarker appendIntArray(int[] values);

   ProtocolMarker appendLong(long value);

   ProtocolMarker appendMessage(ProtocolMarker message);

   ProtocolMarker appendString(String text);

   ProtocolMarker appendStrings(String[] texts);

   String describe();

   ProtocolMarker prependByte(byte value);

   byte[] toBytes();

   DataInput toPacket();
}
