/*
 * Parses an image attachment in this order: version, file key, length, width, height, blur byte
 * block. addTo writes them back in the same order, turning the base64 blur text back into bytes.
 */
package com.weltatix.dto.sig.messages.payload;

import app.binary.ByteReader;
import app.ui.util.ActivityLauncher;
import app.util.TextUtils2;
import contact.ProtocolMarker;

public class DtoMsgPayloadImage extends DtoMsgPayload {
    public final byte version;
    public final String fileKey;
    public final long fileLength;
    public final int imgWidth;
    public final int imgHeight;
    public final String blurImg;

    public DtoMsgPayloadImage(byte[] payload) {
        super(payload);
        ByteReader buf = ActivityLauncher.readBuffer(payload);
        version = buf.readByte();
        fileKey = buf.readString();
        fileLength = buf.readLong();
        imgWidth = buf.readInt();
        imgHeight = buf.readInt();
        // The blur is read last and stored as base64 text, so it is the final field on write as
        // well.
        blurImg = TextUtils2.base64Encode(buf.readBytes());
    }

    @Override
    public ProtocolMarker addTo(ProtocolMarker marker) {
        return marker.appendByte(version)
                .appendString(fileKey)
                .appendLong(fileLength)
                .appendInt(imgWidth)
                .appendInt(imgHeight)
                .appendBytes(TextUtils2.base64Decode(blurImg));
    }

}
