/*
 * Represents a rejection signal (byte 72) that carries a one-byte error code. create stores the
 * code together with its name from ProtocolConstants, and addTo writes only the code byte.
 */
package com.weltatix.dto.sig;

import app.ui.util.ActivityLauncher;
import app.binary.PacketBuilder;
import contact.ProtocolConstants;
import contact.ProtocolMarker;

public class DtoSigUnauthorized extends DtoSig {

    public byte errorCode;
    public String errorCodeStr;

    public static DtoSigUnauthorized create(byte code) {
        DtoSigUnauthorized sig = new DtoSigUnauthorized();
        sig.errorCode = code;
        sig.errorCodeStr = ProtocolConstants.messageTypeName(code);
        return sig;
    }

    @Override
    public byte getSignal() {
        return 72;
    }

    @Override
    public ProtocolMarker addTo(ProtocolMarker BuilderIn) {
        PacketBuilder pkt = (PacketBuilder) BuilderIn;
        pkt.appendByte(errorCode);
        if (ActivityLauncher.jsonLogger.debug) {
            // The name is looked up again from errorCode rather than read from errorCodeStr, so a
            // code assigned directly to the field still gets a matching label.
            pkt.appendField("flag", ProtocolConstants.messageTypeName(errorCode));
        }
        return pkt;
    }
}
