/*
 * Converts a photo entry to and from bytes in this order: a version byte, key, timestamp, caption,
 * author and the bitmap as JPEG bytes. The constructor reads these in the same order. Unlike
 * CachedImage, the bytes field is always appended, whether or not a bitmap exists.
 */
package app.chat.store;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

import app.media.FileEntry;
import app.ui.util.ActivityLauncher;
import app.binary.ByteReader;
import app.binary.PacketBuilder;

public class CachedPhoto implements FileEntry {
  public String caption;
  public String author;

  public Bitmap bitmap;
  public final long timestamp;
  public final String key;

  public CachedPhoto(byte[] bytes) {
    ByteReader reader = ActivityLauncher.readBuffer(bytes);
    // The version byte is read and ignored.
    reader.readByte();
    key = reader.readString();
    timestamp = reader.readLong();

    caption = reader.readString();
    author = reader.readString();
    byte[] data = reader.readBytes();

    // If no image bytes were read, bitmap stays null.
    if (data != null) {
      bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
    }
  }

  @Override
  public byte[] getBytes() {
    byte[] data = null;
    if (bitmap != null) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      // Quality 70 is lossy, so each load and save cycle recompresses the photo.
      bitmap.compress(Bitmap.CompressFormat.JPEG, 70, output);
      data = output.toByteArray();
    }
    return new PacketBuilder()
      .appendByte((byte) 1)
      .appendString(key)
      .appendLong(timestamp)
      .appendString(caption)
      .appendString(author)
      .appendBytes(data)
      .toBytes();
  }

  @Override
  public long getTimestamp() {
    return timestamp;
  }

  @Override
  public String getKey() {
    return key;
  }
}
