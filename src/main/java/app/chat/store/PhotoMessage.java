/*
 * Immutable photo entry that converts a token, an optional JPEG thumbnail and three strings to and
 * from bytes. The byte order is: version byte, token, image bytes, title, subtitle, extra. No
 * timestamp or key is stored, so those getters return fixed values.
 */
package app.chat.store;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

import app.media.StreamEntry;
import app.ui.util.ActivityLauncher;
import app.token.Token;
import app.binary.ByteReader;
import app.binary.PacketBuilder;

public class PhotoMessage implements StreamEntry {
  public final Token info;
  public final Bitmap thumbnail;
  public final String title;
  public final String subtitle;
  public final String extra;

  public PhotoMessage(byte[] bytes) {
    ByteReader reader = ActivityLauncher.readBuffer(bytes);
    reader.readByte();
    Token i = Token.parseToken(reader);
    // The image bytes come after the token and before the strings, matching getBytes. Decoding
    // waits until the strings are read, so the reader position is not disturbed.
    byte[] data = reader.readBytes();

    title = reader.readString();
    subtitle = reader.readString();
    extra = reader.readString();

    if (data != null) {
      thumbnail = BitmapFactory.decodeByteArray(data, 0, data.length);
    } else {
      thumbnail = null;
    }

    info = i;
  }

  @Override
  public long getTimestamp() {
    // Returns a fixed 0 because no timestamp is kept in the bytes; getKey likewise returns null.
    return 0;
  }

  @Override
  public String getKey() {
    return null;
  }

  @Override
  public byte[] getBytes() {
    byte[] data = null;
    if (thumbnail != null) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      // Quality 70, so every save recompresses the thumbnail lossily.
      thumbnail.compress(Bitmap.CompressFormat.JPEG, 70, output);
      data = output.toByteArray();
    }
    return new PacketBuilder()
      .appendByte((byte) 1)
      .appendId(info)
      .appendBytes(data)
      .appendString(title)
      .appendString(subtitle)
      .appendString(extra)
      .toBytes();
  }
}
