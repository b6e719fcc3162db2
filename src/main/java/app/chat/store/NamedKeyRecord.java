/*
 * Pairs a string key with a long sequence, serialized as a leading byte 1, the string, then the
 * long; the constructor skips that byte and reads the fields back in the same order. The sequence
 * is also reported as the timestamp.
 */
package app.chat.store;

import app.media.TimedPayload;
import app.ui.util.ActivityLauncher;
import app.binary.ByteReader;
import app.binary.PacketBuilder;

public class NamedKeyRecord implements TimedPayload {
    public final String key;
    public final long sequence;

    public NamedKeyRecord(byte[] data) {
        ByteReader reader = ActivityLauncher.readBuffer(data);
        reader.readByte();
        this.key = reader.readString();
        this.sequence = reader.readLong();
    }

    @Override
    public byte[] getBytes() {
        PacketBuilder builder = new PacketBuilder();
        builder.appendByte((byte) 1);
        builder.appendString(this.key);
        builder.appendLong(this.sequence);
        return builder.toBytes();
    }

    @Override
    public long getTimestamp() {
        return this.sequence;
    }

    @Override
    public String getKey() {
        return this.key;
    }
}
