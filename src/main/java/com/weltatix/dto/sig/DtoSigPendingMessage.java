/*
 * Signal 83, whose body is a single poll id that create sets and appendId writes.
 */
package com.weltatix.dto.sig;

import app.debug.config.DebugConfig;
import app.ui.util.ActivityLauncher;
import app.binary.PacketBuilder;
import app.token.Token;
import contact.ProtocolMarker;

public class DtoSigPendingMessage extends DtoSig {
    public static DtoSigPendingMessage create(Token pollId) {
        DtoSigPendingMessage dto = new DtoSigPendingMessage();
        dto.pollId = pollId;
        return dto;
    }
    @Override public byte getSignal() { return 83; }

    public Token pollId;
    /*****************************************************************************/
    @Override
    public ProtocolMarker addTo(ProtocolMarker marker) {
        PacketBuilder builder = (PacketBuilder) marker;
        builder.appendId(pollId);
        // Labelled copy for the debug log, added only when the DebugConfig flag is on.
        if (((DebugConfig) ActivityLauncher.jsonLogger).featureEnabled) builder.appendField("pollId", pollId);
        return marker;
    }
}
