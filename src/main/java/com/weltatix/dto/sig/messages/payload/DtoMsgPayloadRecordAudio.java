/*
 * Parses a voice recording reference as version, file key and file size. It carries no title or
 * blur data, unlike the audio payload. addTo writes the three fields back in the same order.
 */
package com.weltatix.dto.sig.messages.payload;

import app.binary.ByteReader;
import app.ui.util.ActivityLauncher;
import contact.ProtocolMarker;

public class DtoMsgPayloadRecordAudio extends DtoMsgPayload {
    public final byte version;
    public final String fileKey;
    public final long fileSize;

    public DtoMsgPayloadRecordAudio(byte[] payload) {
        super(payload);
        ByteReader buf = ActivityLauncher.readBuffer(payload);
        version = buf.readByte();
        fileKey = buf.readString();
        fileSize = buf.readLong();
    }

    @Override
    public ProtocolMarker addTo(ProtocolMarker pm) {
        return pm.appendByte(version)
                .appendString(fileKey)
                .appendLong(fileSize);
    }

}
