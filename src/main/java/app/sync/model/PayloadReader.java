/*
 * Opens the bytes with the launcher's buffer reader and reads one string from them into a
 * ByteStringMap. toString always returns an empty string.
 */
package app.sync.model;

import contact.DataInput;
import app.binary.ByteReader;
import app.util.ByteStringMap;
import app.ui.util.ActivityLauncher;

public class PayloadReader {
   public PayloadReader(byte[] data) {
      DataInput in = ActivityLauncher.readBuffer(data);
      ByteReader bb = (ByteReader) in;
      new ByteStringMap(bb.readString());
   }

   @Override
   public String toString() {
      return "";
   }
}
