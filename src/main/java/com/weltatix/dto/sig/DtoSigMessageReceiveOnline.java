/*
 * Signal 82, carrying a single id, an online code byte and a parameter string, written to the
 * packet in that order.
 */
package com.weltatix.dto.sig;

import app.debug.config.DebugConfig;
import app.ui.util.ActivityLauncher;
import app.binary.PacketBuilder;
import app.token.Token;
import contact.ProtocolConstants;
import contact.ProtocolMarker;

public class DtoSigMessageReceiveOnline extends DtoSig {
    public static DtoSigMessageReceiveOnline create(Token singleId, byte onlineCode, String params) {
        DtoSigMessageReceiveOnline dto = new DtoSigMessageReceiveOnline();
        dto.singleId = singleId;
        dto.onlineCode = onlineCode;
        dto.params = params;
        return dto;
    }
    // sig:82
    @Override public byte getSignal() { return 82; }

    public Token singleId;
    public byte onlineCode;
    public String params;

    /*****************************************************************************/
    @Override
    public ProtocolMarker addTo(ProtocolMarker marker) {
        // The order is id, byte, string, and a reader has to follow it.
        PacketBuilder builder = (PacketBuilder) marker;
        builder.appendId(singleId);
        builder.appendByte(onlineCode);
        builder.appendString(params);

        // Debug output shows the online code through ProtocolConstants.messageTypeName instead of
        // the raw byte; the packet itself still carries the byte.
        if (((DebugConfig) ActivityLauncher.jsonLogger).featureEnabled) {
            builder.appendField("singleId", singleId);
            builder.appendField("onlineCode", ProtocolConstants.messageTypeName(onlineCode));
            builder.appendField("params", params);
        }
        return marker;
    }
}
