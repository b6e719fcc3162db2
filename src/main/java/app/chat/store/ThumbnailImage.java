/*
 * Immutable thumbnail whose bytes hold a version byte, key, timestamp, stored width and height,
 * and JPEG data. The constructor reads these in the order getBytes writes them. The display size
 * is computed by BitmapLoader.scaledSize from the stored width and height, and getWidth and
 * getHeight read that size rather than the bitmap's own size.
 */
package app.chat.store;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import java.io.ByteArrayOutputStream;

import app.media.ImageItem;
import app.image.loader.BitmapLoader;
import app.ui.util.ActivityLauncher;
import app.binary.ByteReader;
import app.binary.PacketBuilder;

public class ThumbnailImage implements ImageItem {
  public final int width;
  public final int height;
  public final String key;
  public final Bitmap bitmap;
  public final long timestamp;
  public Point cachedSize;

  public ThumbnailImage(byte[] bytes) {
    ByteReader reader = ActivityLauncher.readBuffer(bytes);
    reader.readByte();
    key = reader.readString();
    timestamp = reader.readLong();
    width = reader.readInt();
    height = reader.readInt();

    // The entry must carry image bytes, because custom is decoded directly without a null check.
    byte[] custom = reader.readBytes();

    bitmap = BitmapFactory.decodeByteArray(custom, 0, custom.length);
  }

  // The scaled size is only cached once both of its dimensions are non-zero.
  public final Point getSize() {
    if (cachedSize == null) {
      Point size = BitmapLoader.scaledSize(width, height);
      // A zero-sized result is returned uncached, so every call recomputes it until scaledSize
      // gives a non-zero size.
      if (size.x == 0 || size.y == 0) {
        return size;
      }
      cachedSize = size;
    }
    return cachedSize;
  }

  @Override
  public byte[] getBytes() {
    ByteArrayOutputStream writer = new ByteArrayOutputStream();
    // The bitmap must be non-null here; it is saved at JPEG quality 70, so each save loses some
    // quality.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, writer);
    byte[] data = writer.toByteArray();
    return new PacketBuilder()
      .appendByte((byte) 1)
      .appendString(key)
      .appendLong(timestamp)
      .appendInt(width)
      .appendInt(height)
      .appendBytes(data)
      .toBytes();
  }

  @Override
  public long getTimestamp() {
    return timestamp;
  }

  @Override
  public int getWidth() {
    // getWidth returns the y of the scaled point, and getHeight returns its x.
    return getSize().y;
  }

  @Override
  public int getHeight() {
    return getSize().x;
  }

  @Override
  public Bitmap getBitmap() {
    return bitmap;
  }

  @Override
  public String getKey() {
    return key;
  }
}
