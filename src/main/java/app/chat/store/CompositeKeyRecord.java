/*
 * Holds a record built from three string keys, a timestamp and two ints. The constructor and
 * getBytes share one binary layout: a leading byte (written as 1 and skipped on read), the three
 * strings, the long, then flags before status.
 */
package app.chat.store;

import app.media.TimedMarker;
import app.ui.util.ActivityLauncher;
import app.binary.ByteReader;
import app.binary.PacketBuilder;

public class CompositeKeyRecord implements TimedMarker {
    public final String contactKey;
    public final String groupKey;
    public final String fileKey;
    public final long timestamp;
    public final int status;
    public final int flags;

    /**
     * Fields must be read in exactly the order getBytes writes them; swapping the two readInt
     * calls would exchange flags and status.
     */
    public CompositeKeyRecord(byte[] data) {
        ByteReader reader = ActivityLauncher.readBuffer(data);
        reader.readByte();
        this.contactKey = reader.readString();
        this.groupKey = reader.readString();
        this.fileKey = reader.readString();
        this.timestamp = reader.readLong();
        this.flags = reader.readInt();
        this.status = reader.readInt();
    }

    @Override
    public byte[] getBytes() {
        PacketBuilder builder = new PacketBuilder();
        builder.appendByte((byte) 1);
        builder.appendString(this.contactKey);
        builder.appendString(this.groupKey);
        builder.appendString(this.fileKey);
        builder.appendLong(this.timestamp);
        builder.appendInt(this.flags);
        builder.appendInt(this.status);
        return builder.toBytes();
    }

    @Override
    public long getTimestamp() {
        return this.timestamp;
    }

    public int getStatus() {
        return this.status;
    }

    public int getFlags() {
        return this.flags;
    }

    @Override
    public String getKey() {
        // Joins the three strings with "/", so "a", "b", "c" gives "a/b/c" and a null part appears
        // as "null".
        return this.contactKey + "/" + this.groupKey + "/" + this.fileKey;
    }
}
