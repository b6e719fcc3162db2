/*
 * Reads packet values one at a time in the order they were written, so callers must read fields in
 * exactly that order. readBuffer, readNested and readMessage only delegate to readPacket and
 * readContact.
 */
package contact;

import app.token.Token;

/**
 * Reads the big-endian format written by PacketBuilder: strings, byte arrays and arrays carry an
 * int length or count first, and -1 stands for null.
 */
public interface DataInput {

   /**
    * True while unread data remains; callers check it before reading a field that may be absent.
    */
   boolean hasRemaining();

   boolean readBoolean();

   byte readByte();

   byte[] readBytes();

   ContactId readContact();

   double readDouble();

   Token readId();

   Token[] readIds();

   int readInt();

   int[] readIntArray();

   long readLong();

   // A nested packet, written as a byte array; null when its length is -1.
   DataInput readPacket();

   String readString();

   String[] readStrings();

   // Callers also read a nested packet as readBuffer or readNested.
   default DataInput readBuffer() {
      return this.readPacket();
   }

   default DataInput readNested() {
      return this.readPacket();
   }

   // A device id is read as readMessage as well.
   default ContactId readMessage() {
      return this.readContact();
   }
}
