/*
 * Signal 74, carrying a single id and an optional privacy byte. The one-argument create leaves the
 * byte null, and the two-argument create sets it.
 */
package com.weltatix.dto.sig;

import app.debug.config.DebugConfig;
import app.ui.util.ActivityLauncher;
import app.binary.PacketBuilder;
import app.token.Token;
import contact.ProtocolMarker;

public class DtoSigSinglePrivacy extends DtoSig {

    public static DtoSigSinglePrivacy create(Token singleId) {
        DtoSigSinglePrivacy dto = new DtoSigSinglePrivacy();
        dto.singleId = singleId;
        return dto;
    }
    //:sig:74
    @Override public byte getSignal() { return 74; }

    public Token singleId;
    /**
     * Boxed so that an absent value can be told apart from any real byte.
     */
    public Byte privacyVar;
    /*****************************************************************************/
    @Override
    public ProtocolMarker addTo(ProtocolMarker marker) {
        PacketBuilder builder = (PacketBuilder) marker;
        builder.appendId(singleId);
        // When privacyVar is null the byte is left out entirely, so the body is only the id, one
        // byte shorter than when the value is set.
        if (privacyVar != null) {
            builder.appendByte(privacyVar.byteValue());
        }
        if (((DebugConfig) ActivityLauncher.jsonLogger).featureEnabled) {
            builder.appendField("singleId", singleId);
            if (privacyVar != null) builder.appendField("privacyVar", privacyVar);
        }
        return marker;
    }

    public static DtoSigSinglePrivacy create(Token singleId, byte privacyVar) {
        DtoSigSinglePrivacy dto = DtoSigSinglePrivacy.create(singleId);
        dto.privacyVar = privacyVar;
        return dto;
    }

}
