/*
 * Parses a sticker as version, artist, pack, file key, image file length, width and height. It has
 * no blur block. addTo writes the seven fields back in the same order.
 */
package com.weltatix.dto.sig.messages.payload;

import app.binary.ByteReader;
import app.ui.util.ActivityLauncher;
import contact.ProtocolMarker;

public class DtoMsgPayloadSticker extends DtoMsgPayload {
    public final byte version;
    public final String artist;
    public final String pack;
    public final String fileKey;
    public final long imgFileLength;
    public final int imgWidth;
    public final int imgHeight;

    public DtoMsgPayloadSticker(byte[] payload) {
        super(payload);
        ByteReader buf = ActivityLauncher.readBuffer(payload);
        version = buf.readByte();
        artist = buf.readString();
        pack = buf.readString();
        fileKey = buf.readString();
        // After the three strings come a long and then two ints, so the reads must stay in this
        // order to keep their offsets.
        imgFileLength = buf.readLong();
        imgWidth = buf.readInt();
        imgHeight = buf.readInt();
    }

    @Override
    public ProtocolMarker addTo(ProtocolMarker pm) {
        return pm.appendByte(version)
                .appendString(artist)
                .appendString(pack)
                .appendString(fileKey)
                .appendLong(imgFileLength)
                .appendInt(imgWidth)
                .appendInt(imgHeight);
    }

}
