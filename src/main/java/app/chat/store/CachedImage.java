/*
 * Converts a cached image entry to and from bytes in this order: a version byte, key, timestamp,
 * caption, author and location, then an optional tail of width, height and JPEG thumbnail bytes.
 * The constructor must read fields in exactly the order getBytes writes them, so any change to one
 * needs the same change in the other. The tail is written only when a thumbnail exists, and it is
 * read only when bytes remain.
 */
package app.chat.store;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

import app.media.ArchiveEntry;
import app.ui.util.ActivityLauncher;
import app.binary.ByteReader;
import app.binary.PacketBuilder;

public class CachedImage implements ArchiveEntry {
  public String caption;
  public String author;
  public int width;
  public int height;
  public String location;

  public Bitmap thumbnail;
  public final long timestamp;
  public final String key;

  public CachedImage(byte[] bytes) {
    ByteReader reader = ActivityLauncher.readBuffer(bytes);
    // The leading version byte is skipped; getBytes always writes 1 here.
    reader.readByte();
    key = reader.readString();
    timestamp = reader.readLong();

    caption = reader.readString();
    author = reader.readString();
    location = reader.readString();

    // Entries saved without a thumbnail end after location, so width and height keep their default
    // 0 and thumbnail stays null.
    if (reader.hasRemaining()) {
      width = reader.readInt();
      height = reader.readInt();

      byte[] data = reader.readBytes();

      // A null byte field leaves thumbnail null instead of being decoded.
      if (data != null) {
        thumbnail = BitmapFactory.decodeByteArray(data, 0, data.length);
      }
    }
  }

  @Override
  public byte[] getBytes() {
    PacketBuilder builder = new PacketBuilder()
      .appendByte((byte) 1)
      .appendString(key)
      .appendLong(timestamp)
      .appendString(caption)
      .appendString(author)
      .appendString(location);
    // Width and height are written only together with a thumbnail, so an entry without a thumbnail
    // reloads with both at 0.
    if (thumbnail != null) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      // Quality 100 keeps the loss from recompressing on each save as small as JPEG allows.
      thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, output);
      byte[] data = output.toByteArray();

      builder
        .appendInt(width)
        .appendInt(height)
        .appendBytes(data);
    }
    return builder.toBytes();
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
