/*
 * Decodes values from a ByteBuffer in the layout PacketBuilder writes. Fixed-size numbers are read
 * straight from the buffer. Byte arrays, strings, packets and arrays carry an int length prefix
 * where -1 means null. Every read advances the shared buffer position, so callers must read fields
 * in exactly the order they were written, and length prefixes pass through readLength before
 * anything is allocated.
 */
package app.binary;

import app.token.Token;
import app.ui.util.ActivityLauncher;
import contact.ContactId;
import contact.DataInput;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class ByteReader implements DataInput {
   /**
    * Holds the read position for all methods; numbers are read in this buffer's current byte
    * order.
    */
   public ByteBuffer buffer;

   public ByteReader(ByteBuffer buffer) {
      this.buffer = buffer;
   }

   /**
    * Returns the element count from the next int prefix. A count below -1, or above the remaining
    * bytes divided by elementSize, throws BufferUnderflowException, so a corrupt count cannot
    * cause a huge allocation; with 10 bytes left and elementSize 4, any count above 2 is refused.
    */
   private int readLength(int elementSize) {
      int length = this.buffer.getInt();
      if(length < -1 || length > this.buffer.remaining() / elementSize) {
         throw new BufferUnderflowException();
      }

      return length;
   }

   public boolean hasRemaining() {
      boolean result;
      if(this.buffer.remaining() > 0) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public boolean readBoolean() {
      byte value = this.readByte();
      boolean result;
      // Only the byte 1 reads as true; 0, 2 or any other value reads as false.
      if(1 == value) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public byte readByte() {
      return this.buffer.get();
   }

   // A length of -1 stands for null.
   public byte[] readBytes() {
      int length = this.readLength(1);
      byte[] result;
      if(length == -1) {
         result = null;
      } else if(length == 0) {
         result = new byte[0];
      } else {
         result = new byte[length];
         this.buffer.get(result);
      }

      return result;
   }

   public ContactId readContact() {
      return ContactId.of(this.readString());
   }

   public double readDouble() {
      return this.buffer.getDouble();
   }

   public Token readId() {
      return Token.parseToken(this);
   }

   public Token[] readIds() {
      return Token.parseTokens(this);
   }

   public int readInt() {
      return this.buffer.getInt();
   }

   public int[] readIntArray() {
      // Each element is 4 bytes, so the count is checked against remaining bytes divided by 4.
      int length = this.readLength(4);
      int[] result;
      if(length == -1) {
         result = null;
      } else if(length == 0) {
         result = new int[0];
      } else {
         result = new int[length];

         for(int index = 0; index < length; ++index) {
            result[index] = this.buffer.getInt();
         }
      }

      return result;
   }

   public DataInput readPacket() {
      int length = this.readLength(1);
      DataInput result;
      // Unlike readBytes, a zero length is not special-cased, so an empty array is still passed to
      // ActivityLauncher.readBuffer.
      if(length == -1) {
         result = null;
      } else {
         byte[] bytes = new byte[length];
         this.buffer.get(bytes);
         result = ActivityLauncher.readBuffer(bytes);
      }

      return result;
   }

   public long readLong() {
      return this.buffer.getLong();
   }

   public String readString() {
      int length = this.readLength(1);
      String result;
      if(length == -1) {
         result = null;
      } else if(length == 0) {
         result = "";
      } else {
         // The length counts UTF-8 bytes, not characters, so decoded text may be shorter than
         // length.
         byte[] bytes = new byte[length];
         this.buffer.get(bytes);

         try {
            result = new String(bytes, "utf-8");
         } catch (UnsupportedEncodingException exception) {
            throw new RuntimeException(exception);
         }
      }

      return result;
   }

   public String[] readStrings() {
      // Each element needs at least its own 4-byte prefix, so the count is checked against
      // remaining bytes divided by 4 before any string is read; single elements may still come
      // back null.
      int length = this.readLength(4);
      String[] result;
      if(length == -1) {
         result = null;
      } else if(length == 0) {
         result = new String[0];
      } else {
         result = new String[length];

         for(int index = 0; index < length; ++index) {
            result[index] = this.readString();
         }
      }

      return result;
   }
}
