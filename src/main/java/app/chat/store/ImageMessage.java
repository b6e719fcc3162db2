/*
 * Reads and writes one image record. The constructor skips a leading byte, then reads key,
 * timestamp, width, height and the encoded image bytes, and decodes those bytes into a Bitmap.
 * getBytes writes the same layout with a leading 1 and the bitmap re-encoded as JPEG at quality
 * 70, so the output need not match the bytes read. Display sizes come from computeSize, which
 * caches the scaled size.
 */
package app.chat.store;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.image.loader.BitmapLoader;
import app.media.ImageItem;
import app.ui.util.ActivityLauncher;

import java.io.ByteArrayOutputStream;

public class ImageMessage implements ImageItem {
    public final String key;
    public final long timestamp;
    public final int width, height;
    public final Bitmap image;

    public Point cachedSize;


    public ImageMessage(byte[] payloadBytes) {
        ByteReader reader = ActivityLauncher.readBuffer(payloadBytes);
        reader.readByte();
        key = reader.readString();
        timestamp = reader.readLong();
        width = reader.readInt();
        height = reader.readInt();
        byte[] bs = reader.readBytes();
        image = BitmapFactory.decodeByteArray(bs, 0, bs.length);
    }

    @Override
    public byte[] getBytes() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 70, stream);
        byte[] bytes = stream.toByteArray();
        PacketBuilder writer = new PacketBuilder();
        writer.appendByte((byte) 1);
        writer.appendString(this.key);
        writer.appendLong(this.timestamp);
        writer.appendInt(this.width);
        writer.appendInt(this.height);
        writer.appendBytes(bytes);
        return writer.toBytes();
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int getWidth() {
        return computeSize().y;
    }

    @Override
    public int getHeight() {
        return computeSize().x;
    }

    @Override
    public Bitmap getBitmap() {
        return image;
    }

    /**
     * A result with a zero side is returned without caching, so it is recomputed on every call
     * until BitmapLoader.scaledSize gives two nonzero sides.
     */
    public final Point computeSize() {
        if (cachedSize == null) {
            Point point = BitmapLoader.scaledSize(width, height);
            if (point.x == 0 || point.y == 0) {
                return point;
            }
            cachedSize = point;
        }
        return cachedSize;
    }

    @Override
    public String getKey() {
        return key;
    }


}
