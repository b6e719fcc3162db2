package app.model.ref;

import app.binary.ByteReader;
import app.token.Value;
import app.util.Utils;
import contact.DataInput;
import contact.ListSerializer;

import java.util.Iterator;

/**
 * Ordered by major number, then by minor number.
 */
public class Version extends Value implements Comparable {
   public final int major;
   public final long minor;

   public Version(int major, long minor) {
      this.major = major;
      this.minor = minor;
   }

   public Version(String text) {
      Iterator iterator = ListSerializer.parseIterator(text);
      String majorText = (String)iterator.next();
      this.major = Integer.parseInt(majorText);
      String minorText = (String)iterator.next();
      this.minor = Long.parseLong(minorText);
   }

   public Version(DataInput input) {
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

   public int compareTo(Object other) {
      Version version = (Version)other;
      int result = Utils.compareInts(this.major, version.major);
      if(result == 0) {
         result = Utils.compareLong(this.minor, version.minor);
      }

      return result;
   }

   public boolean equals(Object other) {
      // Casts before checking the type, so comparing with a non-Version throws ClassCastException
      // instead of returning false.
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
      // Consistent with equals, since it uses only major and minor; the long sum is cut to an int.
      return (int)(this.major * 13 + this.minor);
   }

   public String toString() {
      StringBuilder builder = new StringBuilder("+").append(this.major);
      StringBuilder withSpace = builder.append(" ");
      long minorValue = this.minor;
      return withSpace.append(minorValue).toString();
   }
}
