/*
 * Assembles a binary message as a singly linked list of parts, each knowing its encoded size and
 * how to write itself, then flattens the list into one byte array on demand. Append methods link a
 * part at the tail and drop the cached array, while prependByte inserts right after the head
 * sentinel. toBytes sums part sizes, allocates once and writes each part into a big-endian
 * ByteBuffer, caching the result until the next change. Separately, appendField keeps readable
 * entries that describe joins into text. Lengths and null markers match what ByteReader reads
 * back.
 */
package app.binary;

import app.token.Token;
import app.token.TypedToken;
import app.ui.util.ActivityLauncher;
import contact.ContactId;
import contact.DataInput;
import contact.ProtocolMarker;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class PacketBuilder implements ProtocolMarker {
   /**
    * Used only by appendField for Date values: 12-hour clock with an AM/PM marker, US locale.
    */
   public static final DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
   /**
    * Sentinel node that writes nothing; real parts start at head.next, so prepending updates tail
    * only when the list is empty.
    */
   public final Part head = new Part();
   /**
    * Last node of the list; appends link after it and move it forward. It equals head while
    * nothing has been added.
    */
   public PacketBuilder.Part tail;
   /**
    * Result of the last toBytes call, or null after any change so the next call rebuilds it.
    */
   public byte[] cachedBytes;
   /**
    * Created on the first appendField call, so null means no entries were recorded and describe
    * returns empty text.
    */
   public List<String> entries;

   public PacketBuilder() {
      this.tail = this.head;
   }

   public PacketBuilder appendByte(byte value) {
      PacketBuilder.BytePart part = new PacketBuilder.BytePart(value);
      // Clearing the cache keeps toBytes from returning bytes that lack this part; every append
      // and prependByte does the same.
      this.cachedBytes = null;
      this.tail.next = part;
      this.tail = part;
      return this;
   }

   public PacketBuilder appendBytes(byte[] values) {
      PacketBuilder.ByteArrayPart part = new PacketBuilder.ByteArrayPart(values);
      this.cachedBytes = null;
      this.tail.next = part;
      this.tail = part;
      return this;
   }

   /**
    * A null contact becomes a null string, written as length -1.
    */
   public PacketBuilder appendContact(ContactId contact) {
      String text;
      if(contact == null) {
         text = null;
      } else {
         text = contact.value;
      }

      this.appendString(text);
      return this;
   }

   public PacketBuilder appendDouble(double value) {
      PacketBuilder.DoublePart part = new PacketBuilder.DoublePart(value);
      this.cachedBytes = null;
      this.tail.next = part;
      this.tail = part;
      return this;
   }

   // Records a readable "name = value" entry used by describe(); does not affect the binary output.
   public PacketBuilder appendField(String name, Object value) {
      if(this.entries == null) {
         this.entries = new LinkedList();
      }

      // Arrays become readable text before storing: a byte array only by its length, so 5 bytes
      // show as "5 bytes", the other array types via Arrays.toString.
      if(value instanceof byte[]) {
         value = ((byte[])value).length + " bytes";
      } else if(value instanceof boolean[]) {
         value = Arrays.toString((boolean[])value);
      } else if(value instanceof int[]) {
         value = Arrays.toString((int[])value);
      } else if(value instanceof long[]) {
         value = Arrays.toString((long[])value);
      } else if(value instanceof String[]) {
         value = Arrays.toString((Object[])((String[])value));
      } else if(value instanceof TypedToken[]) {
         value = Arrays.toString((Object[])((TypedToken[])value));
      } else if(value instanceof Token[]) {
         value = Arrays.toString((Object[])((Token[])value));
      } else if(value instanceof Date) {
         Date date = (Date)value;
         // A time of zero is shown as the bare text 0 instead of a formatted date.
         if(date.getTime() == 0L) {
            value = "0";
         } else {
            value = new StringBuilder("\"").append(dateFormat.format(date)).append("\"").toString();
         }
      } else if(value instanceof String) {
         value = "\"" + value + "\"";
      } else if(value instanceof ProtocolMarker) {
         // Any ProtocolMarker here must be a PacketBuilder or the cast fails; its own entries are
         // nested in braces, e.g. {a = 1, b = 2}.
         PacketBuilder nested = (PacketBuilder)value;
         value = new StringBuilder("{").append(nested.describe()).append("}").toString();
      }

      // Without a name only the value is stored, null as "null"; with a name an entry reads like
      // count = 3.
      if(name == null) {
         String text;
         if(value == null) {
            text = "null";
         } else {
            text = value.toString();
         }

         this.entries.add(text);
      } else {
         this.entries.add(name + " = " + value);
      }

      return this;
   }

   // Vote sets record their debug entries as log(name, value).
   public PacketBuilder log(String name, Object value) {
      return this.appendField(name, value);
   }

   public PacketBuilder appendId(Token token) {
      String text;
      if(token == null) {
         text = null;
      } else {
         // Tokens must be TypedToken instances; their text goes out as a length-prefixed UTF-8
         // string, null as -1.
         text = ((TypedToken)token).text;
      }

      this.appendString(text);
      return this;
   }

   public PacketBuilder appendIds(Token[] tokens) {
      if(tokens == null) {
         String[] none = null;
         this.appendStrings(none);
      } else {
         // Null elements stay null and appendString writes them as -1, matching
         // ByteReader.readStrings.
         String[] texts = new String[tokens.length];

         for(int index = 0; index < tokens.length; ++index) {
            TypedToken token = (TypedToken)tokens[index];
            String text;
            if(token == null) {
               text = null;
            } else {
               text = token.text;
            }

            texts[index] = text;
         }

         this.appendStrings(texts);
      }

      return this;
   }

   public PacketBuilder appendInt(int value) {
      PacketBuilder.IntPart part = new PacketBuilder.IntPart(value);
      this.cachedBytes = null;
      this.tail.next = part;
      this.tail = part;
      return this;
   }

   public PacketBuilder appendIntArray(int[] values) {
      PacketBuilder.IntArrayPart part = new PacketBuilder.IntArrayPart(values);
      this.cachedBytes = null;
      this.tail.next = part;
      this.tail = part;
      return this;
   }

   public PacketBuilder appendLong(long value) {
      PacketBuilder.LongPart part = new PacketBuilder.LongPart(value);
      this.cachedBytes = null;
      this.tail.next = part;
      this.tail = part;
      return this;
   }

   /**
    * The nested builder's bytes are taken now and written as one length-prefixed block; later
    * appends to that builder do not change what this part writes.
    */
   public PacketBuilder appendMessage(ProtocolMarker message) {
      PacketBuilder.NestedMessage part = new PacketBuilder.NestedMessage(message);
      this.cachedBytes = null;
      this.tail.next = part;
      this.tail = part;
      return this;
   }

   public PacketBuilder appendString(String text) {
      try {
         // UTF-8 encoding happens at append time, so the part's size is known before toBytes runs.
         PacketBuilder.StringPart part = new PacketBuilder.StringPart(text);
         this.cachedBytes = null;
         this.tail.next = part;
         this.tail = part;
         return this;
      } catch (UnsupportedEncodingException exception) {
         throw new RuntimeException(exception);
      }
   }

   // A null array is written as a count of -1.
   public PacketBuilder appendStrings(String[] texts) {
      if(texts == null) {
         this.appendInt(-1);
      } else {
         // Wire form is the count, then each string with its own prefix; {"a", "bc"} takes 4 + (4
         // + 1) + (4 + 2) = 15 bytes.
         this.appendInt(texts.length);
         String[] items = texts;
         int count = texts.length;

         for(int index = 0; index < count; ++index) {
            this.appendString(items[index]);
         }
      }

      return this;
   }

   public String describe() {
      String result;
      if(this.entries == null) {
         result = "";
      } else {
         StringBuilder builder = new StringBuilder();
         // Entries are joined with ", " and nothing after the last, giving e.g. a = 1, b = 2.
         Iterator iterator = this.entries.iterator();

         while(iterator.hasNext()) {
            String entry = (String)iterator.next();
            builder.append(entry);
            if(iterator.hasNext()) {
               builder.append(", ");
            }
         }

         result = builder.toString();
      }

      return result;
   }

   // Inserts a byte before all parts appended so far.
   public PacketBuilder prependByte(byte value) {
      PacketBuilder.Part part = new PacketBuilder.BytePart(value);
      // Linking after the head sentinel puts the byte first; tail moves only when the list was
      // empty, otherwise it still points at the last appended part.
      PacketBuilder.Part first = this.head;
      part.next = first.next;
      first.next = part;
      if(this.tail == first) {
         this.tail = part;
      }

      this.cachedBytes = null;
      return this;
   }

   public byte[] toBytes() {
      // The first pass sums sizes so the array is allocated once at its exact length; the second
      // writes parts in list order. Example: appendInt(7) then appendString("hi") gives 4 + (4 +
      // 2) = 10 bytes.
      if(this.cachedBytes == null) {
         int total = 0;

         PacketBuilder.Part following;
         // Both loops start after head because the sentinel's write throws.
         for(PacketBuilder.Part part = this.head.next; part != null; part = following) {
            total += part.size;
            following = part.next;
         }

         this.cachedBytes = new byte[total];
         ByteBuffer buffer = ByteBuffer.wrap(this.cachedBytes);

         PacketBuilder.Part nextPart;
         for(PacketBuilder.Part part = this.head.next; part != null; part = nextPart) {
            part.write(buffer);
            nextPart = part.next;
         }
      }

      // The cached array itself is returned, so repeated calls without changes give the same
      // instance.
      return this.cachedBytes;
   }

   public DataInput toPacket() {
      // Hands the flattened bytes to ActivityLauncher.readBuffer and returns the DataInput it
      // produces.
      return ActivityLauncher.readBuffer(this.toBytes());
   }

   /**
    * Writes an int length then the raw bytes; null writes only -1, so size is 4 plus the array
    * length.
    */
   public static class ByteArrayPart extends PacketBuilder.Part {
      public byte[] values;

      public ByteArrayPart(byte[] values) {
         super();
         this.values = values;
         int length;
         if(values == null) {
            length = 0;
         } else {
            length = values.length * 1;
         }

         this.size = length + 4;
      }

      public void write(ByteBuffer buffer) {
         if(this.values == null) {
            buffer.putInt(-1);
         } else {
            buffer.putInt(this.values.length);
            buffer.put(this.values);
         }

      }
   }

   public static class BytePart extends PacketBuilder.Part {
      public byte value;

      public BytePart(byte value) {
         super();
         this.value = value;
         this.size = 1;
      }

      public void write(ByteBuffer buffer) {
         buffer.put(this.value);
      }
   }

   public static class DoublePart extends PacketBuilder.Part {
      public double value;

      public DoublePart(double value) {
         super();
         this.value = value;
         this.size = 8;
      }

      public void write(ByteBuffer buffer) {
         buffer.putDouble(this.value);
      }
   }

   /**
    * Writes a 4-byte count then 4 bytes per element, so 3 ints take 16 bytes; null writes -1
    * alone.
    */
   public static class IntArrayPart extends PacketBuilder.Part {
      public int[] values;

      public IntArrayPart(int[] values) {
         super();
         this.values = values;
         int length;
         if(values == null) {
            length = 0;
         } else {
            length = values.length * 4;
         }

         this.size = length + 4;
      }

      public void write(ByteBuffer buffer) {
         if(this.values == null) {
            buffer.putInt(-1);
            return;
         }

         buffer.putInt(this.values.length);
         int[] items = this.values;
         int count = items.length;
         int index = 0;

         // written and index advance together, so each element is written once, in order.
         for(int written = 0; written < count; ++index) {
            int item = items[index];
            buffer.putInt(item);
            ++written;
         }

      }
   }

   public static class IntPart extends PacketBuilder.Part {
      public int value;

      public IntPart(int value) {
         super();
         this.value = value;
         this.size = 4;
      }

      public void write(ByteBuffer buffer) {
         buffer.putInt(this.value);
      }
   }

   /**
    * Same layout as IntArrayPart with 8-byte elements: 2 longs take 4 + 16 = 20 bytes.
    */
   public static class LongArrayPart extends PacketBuilder.Part {
      public long[] values;

      public LongArrayPart(long[] values) {
         super();
         this.values = values;
         int length;
         if(values == null) {
            length = 0;
         } else {
            length = values.length * 8;
         }

         this.size = length + 4;
      }

      public void write(ByteBuffer buffer) {
         if(this.values == null) {
            buffer.putInt(-1);
            return;
         }

         buffer.putInt(this.values.length);
         long[] items = this.values;
         int count = items.length;
         int index = 0;

         for(int written = 0; written < count; ++index) {
            long item = items[index];
            buffer.putLong(item);
            ++written;
         }

      }
   }

   public static class LongPart extends PacketBuilder.Part {
      public long value;

      public LongPart(long value) {
         super();
         this.value = value;
         this.size = 8;
      }

      public void write(ByteBuffer buffer) {
         buffer.putLong(this.value);
      }
   }

   /**
    * Accepts only a PacketBuilder or null; null is written as -1 like any null byte array.
    */
   public static class NestedMessage extends PacketBuilder.ByteArrayPart {
      public NestedMessage(ProtocolMarker message) {
         super(message == null ? null : ((PacketBuilder)message).toBytes());
      }
   }

   // Linked list node; size is the number of bytes written by write().
   public static class Part {
      public PacketBuilder.Part next;
      public int size;

      public Part() {}

      /**
       * Only the head sentinel keeps this base write, and toBytes never calls it.
       */
      public void write(ByteBuffer buffer) {
         throw new IllegalArgumentException();
      }
   }

   /**
    * Size counts UTF-8 bytes, so "é" adds 2 bytes plus the 4-byte prefix.
    */
   public static class StringPart extends PacketBuilder.ByteArrayPart {
      public StringPart(String text) throws UnsupportedEncodingException {
         super(text == null ? null : text.getBytes("utf-8"));
      }
   }
}
