/*
 * Parses a link preview as a version byte followed by four strings: image, title, description and
 * original text. addTo writes the same sequence back.
 */
package com.weltatix.dto.sig.messages.payload;

import app.binary.ByteReader;
import app.ui.util.ActivityLauncher;
import contact.ProtocolMarker;

public class DtoMsgPayloadLinkPreview extends DtoMsgPayload {
    public final byte version;
    public final String image;
    public final String title;
    public final String description;
    public final String originalText;

    public DtoMsgPayloadLinkPreview(byte[] payload) {
        super(payload);
        ByteReader buf = ActivityLauncher.readBuffer(payload);
        version = buf.readByte();
        // The image field is read as a string here, not as a byte block as in the media payloads.
        image = buf.readString();
        title = buf.readString();
        description = buf.readString();
        originalText = buf.readString();
    }

    @Override
    public ProtocolMarker addTo(ProtocolMarker pm) {
        return pm.appendByte(version)
                .appendString(image)
                .appendString(title)
                .appendString(description)
                .appendString(originalText);
    }

}
