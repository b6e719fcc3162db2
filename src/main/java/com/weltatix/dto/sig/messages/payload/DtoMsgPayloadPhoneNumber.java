/*
 * Parses a name followed by a phone number. Unlike most payloads here, it has no leading version
 * byte, so the first string starts at offset zero.
 */
package com.weltatix.dto.sig.messages.payload;

import app.binary.ByteReader;
import app.ui.util.ActivityLauncher;
import contact.ProtocolMarker;

public class DtoMsgPayloadPhoneNumber extends DtoMsgPayload {

    public final String name;
    public final String phoneNumber;

    public DtoMsgPayloadPhoneNumber(byte[] payload) {
        super(payload);
        ByteReader buf = ActivityLauncher.readBuffer(payload);
        name = buf.readString();
        phoneNumber = buf.readString();
    }

    @Override
    public ProtocolMarker addTo(ProtocolMarker pm) {
        return pm.appendString(name)
                .appendString(phoneNumber);
    }

}
