/*
 * Pairs a type byte with a contact token, encoded as byte 1, the type, then the token via
 * appendId, and decoded in the same order with Token.parseToken. Its key is the token's string
 * form, which is "null" when contact is null.
 */
package app.chat.store;

import app.media.PayloadItem;
import app.ui.util.ActivityLauncher;
import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.token.Token;

public class TypedContactKey implements PayloadItem {
    public byte type;
    public Token contact;

    public TypedContactKey(byte[] data) {
        ByteReader reader = ActivityLauncher.readBuffer(data);
        reader.readByte();
        this.type = reader.readByte();
        this.contact = Token.parseToken(reader);
    }

    @Override
    public byte[] getBytes() {
        PacketBuilder builder = new PacketBuilder();
        builder.appendByte((byte) 1);
        builder.appendByte(this.type);
        builder.appendId(this.contact);
        return builder.toBytes();
    }

    @Override
    public String getKey() {
        return String.valueOf(this.contact);
    }
}
