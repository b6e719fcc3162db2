/*
 * Holds an immutable pair of an int major part and a long minor part, with three forms: a
 * ListSerializer string (encode and the String constructor), a 12-byte binary form (toBytes and
 * the DataInput constructor), and the display text from toString. Ordering compares major first,
 * then minor. diff compares two sets of versions and reports what was added and what was removed.
 */
package app.model.ref;

import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.token.Value;
import app.util.Utils;
import contact.DataInput;
import contact.ListSerializer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Version extends Value implements Comparable {
   public final int major;
   public final long minor;

   public Version(int major, long minor) {
      this.major = major;
      this.minor = minor;
   }

   public Version(String text) {
      // Reads exactly two items in the order encode writes them; non-numeric text throws
      // NumberFormatException.
      Iterator iterator = ListSerializer.parseIterator(text);
      String majorText = (String)iterator.next();
      this.major = Integer.parseInt(majorText);
      String minorText = (String)iterator.next();
      this.minor = Long.parseLong(minorText);
   }

   public Version(DataInput input) {
      // The input must be a ByteReader; reading the int then the long matches toBytes.
      ByteReader reader = (ByteReader)input;
      this.major = reader.readInt();
      this.minor = reader.readLong();
   }

   public static Version parse(String text) {
      Version result;
      if(text == null) {
         result = null;
      } else {
         result = new Version(text);
      }

      return result;
   }

   // A phone number needs both a country code and a national number.
   public boolean isValid() {
      // Both parts must be strictly positive, so (0, 5) and (1, 0) are rejected.
      return this.major > 0 && this.minor > 0L;
   }

   // The binary form read by the DataInput constructor.
   public byte[] toBytes() {
      // 4 bytes for major plus 8 for minor, 12 bytes in all.
      return new PacketBuilder().appendInt(this.major).appendLong(this.minor).toBytes();
   }

   /**
    * Element 0 holds what current has and previous lacks (inserts), element 1 what previous has
    * and current lacks (deletes); an empty side is null.
    */
   public static List<Set<Version>> diff(Set<Version> current, Set<Version> previous) {
      // Copies leave the callers' sets unchanged and keep their iteration order. Example: current
      // {a, b} and previous {b, c} give [{a}, {c}].
      Set<Version> inserts = new LinkedHashSet<>(current);
      inserts.removeAll(previous);
      Set<Version> deletes = new LinkedHashSet<>(previous);
      deletes.removeAll(current);
      List<Set<Version>> result = new ArrayList<>(2);
      result.add(inserts.isEmpty() ? null : inserts);
      result.add(deletes.isEmpty() ? null : deletes);
      return result;
   }

   public int compareTo(Object other) {
      Version version = (Version)other;
      // Major decides first and minor only breaks ties, so (1, 99) sorts before (2, 0).
      int result = Utils.compareInts(this.major, version.major);
      if(result == 0) {
         result = Utils.compareLong(this.minor, version.minor);
      }

      return result;
   }

   public boolean equals(Object other) {
      // Checks the type before casting, so comparing with a non-Version returns false.
      if(!(other instanceof Version)) {
         return false;
      }
      Version version = (Version)other;
      if(version != null && this.major == version.major && this.minor == version.minor) {
         return true;
      }

      return false;
   }

   public String encode() {
      ListSerializer serializer = new ListSerializer();
      int majorValue = this.major;
      serializer.appendInt(majorValue);
      long minorValue = this.minor;
      serializer.appendLong(minorValue);
      return serializer.toString();
   }

   public int hashCode() {
      // Uses only the two fields that equals compares; e.g. (2, 3) hashes to 2 * 13 + 3 = 29.
      return (int)(this.major * 13 + this.minor);
   }

   public String toString() {
      // Example: major 44 and minor 20 print as "+44 20".
      StringBuilder builder = new StringBuilder("+").append(this.major);
      StringBuilder withSpace = builder.append(" ");
      long minorValue = this.minor;
      return withSpace.append(minorValue).toString();
   }
}
