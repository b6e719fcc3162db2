/*
 * Parses an audio attachment from bytes in this order: version byte, file key, size, title,
 * detail, then a byte block of blur data. addTo writes the fields back in the same order. The blur
 * data is kept as base64 text and decoded back to bytes on write.
 */
package com.weltatix.dto.sig.messages.payload;

import app.binary.ByteReader;
import app.ui.util.ActivityLauncher;
import app.util.TextUtils2;
import contact.ProtocolMarker;

public class DtoMsgPayloadAudio extends DtoMsgPayload {
    public final byte version;
    public final String fileKey;
    public final long fileSize;
    public final String title;
    public final String detail;
    public final String blurImg;

    public DtoMsgPayloadAudio(byte[] payload) {
        super(payload);
        ByteReader buf = ActivityLauncher.readBuffer(payload);
        version = buf.readByte();
        fileKey = buf.readString();
        fileSize = buf.readLong();
        title = buf.readString();
        detail = buf.readString();
        byte[] blur = buf.readBytes();
        // The blur bytes are held as a base64 string, so the object can be carried as JSON text;
        // addTo reverses this.
        blurImg = TextUtils2.base64Encode(blur);
    }

    @Override
    public ProtocolMarker addTo(ProtocolMarker pm) {
        return pm.appendByte(version)
                .appendString(fileKey)
                .appendLong(fileSize)
                .appendString(title)
                .appendString(detail)
                .appendBytes(TextUtils2.base64Decode(blurImg));
    }

}
