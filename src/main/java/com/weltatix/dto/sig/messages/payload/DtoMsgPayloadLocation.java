/*
 * Parses a shared location as version, latitude, longitude, name and address. The two coordinates
 * are read as doubles, and addTo writes all five fields back in the same order.
 */
package com.weltatix.dto.sig.messages.payload;

import app.binary.ByteReader;
import app.ui.util.ActivityLauncher;
import contact.ProtocolMarker;

public class DtoMsgPayloadLocation extends DtoMsgPayload {
    public final byte version;
    public final double latitude;
    public final double longitude;
    public final String name;
    public final String address;

    public DtoMsgPayloadLocation(byte[] payload) {
        super(payload);
        ByteReader buf = ActivityLauncher.readBuffer(payload);
        version = buf.readByte();
        latitude = buf.readDouble();
        longitude = buf.readDouble();
        name = buf.readString();
        address = buf.readString();
    }

    @Override
    public ProtocolMarker addTo(ProtocolMarker pm) {
        return pm.appendByte(version)
                .appendDouble(latitude)
                .appendDouble(longitude)
                .appendString(name)
                .appendString(address);
    }

}
