/*
 * Treats the whole payload as UTF-8 text with no version byte. addTo re-encodes the text and
 * appends it as one byte block.
 */
package com.weltatix.dto.sig.messages.payload;

import app.util.TextUtils2;
import contact.ProtocolMarker;

public class DtoMsgPayloadText extends DtoMsgPayload {
    public final String text;

    public DtoMsgPayloadText(byte[] payload) {
        super(payload);
        text = TextUtils2.decodeUtf8(payload);
    }

    /**
     * Rebuilds the bytes from text rather than returning the stored buffer.
     */
    public byte[] toNetwork() {
        return TextUtils2.utf8Bytes(text);
    }

    @Override
    public ProtocolMarker addTo(ProtocolMarker pm) {
        byte[] data = toNetwork();
        return pm.appendBytes(data);
    }
}
