/*
 * Parses a shared contact in this order: version byte, contact token, blur byte block, name,
 * status, config. addTo writes them back in the same order.
 */
package com.weltatix.dto.sig.messages.payload;

import app.binary.ByteReader;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.util.TextUtils2;
import contact.ProtocolMarker;

public class DtoMsgPayloadContact extends DtoMsgPayload {
    public final byte version;
    public final Token contactId;
    public final String blurImg;
    public final String name;
    public final String status;
    public final String config;

    public DtoMsgPayloadContact(byte[] payload) {
        super(payload);
        ByteReader buf = ActivityLauncher.readBuffer(payload);
        version = buf.readByte();
        // parseToken reads from the same reader and advances it, so the blur bytes are read from
        // just past the token.
        contactId = Token.parseToken(buf);
        blurImg = TextUtils2.base64Encode(buf.readBytes());
        name = buf.readString();
        status = buf.readString();
        config = buf.readString();
    }

    @Override
    public ProtocolMarker addTo(ProtocolMarker pm) {
        return pm
                .appendByte(version)
                .appendId(contactId)
                .appendBytes(TextUtils2.base64Decode(blurImg))
                .appendString(name)
                .appendString(status)
                .appendString(config);
    }

}
