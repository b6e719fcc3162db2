/*
 * Parses a document attachment. The fixed part is version, file key, size, title, extension and
 * mime type. An optional tail holds image width, height and blur bytes, read only when bytes
 * remain. addTo always writes the tail.
 */
package com.weltatix.dto.sig.messages.payload;

import app.binary.ByteReader;
import app.ui.util.ActivityLauncher;
import app.util.TextUtils2;
import contact.ProtocolMarker;

public class DtoMsgPayloadDocument extends DtoMsgPayload {
    public final byte version;
    public final String fileKey;
    public final long fileSize;
    public final String title;
    public final String extension;
    public final String mimeType;
    public final int imgWidth;
    public final int imgHeight;
    public final String blurImg;

    public DtoMsgPayloadDocument(byte[] payload) {
        super(payload);
        ByteReader buf = ActivityLauncher.readBuffer(payload);
        version = buf.readByte();
        fileKey = buf.readString();
        fileSize = buf.readLong();
        title = buf.readString();
        extension = buf.readString();
        mimeType = buf.readString();
        // The tail is optional. With no bytes after mimeType, width and height default to 0 and
        // blurImg to null. Because addTo always writes the tail, re-encoding such a payload adds
        // width and height of 0 after the mime type.
        if (buf.hasRemaining()) {
            imgWidth = buf.readInt();
            imgHeight = buf.readInt();
            blurImg = TextUtils2.base64Encode(buf.readBytes());
        } else {
            imgWidth = 0;
            imgHeight = 0;
            blurImg = null;
        }
    }

    @Override
    public ProtocolMarker addTo(ProtocolMarker pm) {
        return pm.appendByte(version)
                .appendString(fileKey)
                .appendLong(fileSize)
                .appendString(title)
                .appendString(extension)
                .appendString(mimeType)
                .appendInt(imgWidth)
                .appendInt(imgHeight)
                .appendBytes(TextUtils2.base64Decode(blurImg));
    }

}
