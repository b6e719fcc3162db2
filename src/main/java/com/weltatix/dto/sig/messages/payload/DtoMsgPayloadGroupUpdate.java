/*
 * Parses a group property change as one property byte followed by its string value. addTo writes
 * both back in that order.
 */
package com.weltatix.dto.sig.messages.payload;

import app.binary.ByteReader;
import app.ui.util.ActivityLauncher;
import contact.ProtocolMarker;

public class DtoMsgPayloadGroupUpdate extends DtoMsgPayload {
    public final byte prop;
    public final String value;

    public DtoMsgPayloadGroupUpdate(byte[] payload) {
        super(payload);
        ByteReader buf = ActivityLauncher.readBuffer(payload);
        // The meaning of value depends on prop, and this class does not interpret either.
        prop = buf.readByte();
        value = buf.readString();
    }

    @Override
    public ProtocolMarker addTo(ProtocolMarker pm) {
        return pm.appendByte(prop)
                .appendString(value);
    }

}
