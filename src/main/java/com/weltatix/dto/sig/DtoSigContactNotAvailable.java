/*
 * Tells the receiver that a contact is not available, under signal 102, carrying only that
 * contact's id.
 */
package com.weltatix.dto.sig;

import app.debug.config.DebugConfig;
import app.ui.util.ActivityLauncher;
import app.binary.PacketBuilder;
import app.token.Token;
import contact.ProtocolMarker;

public class DtoSigContactNotAvailable extends DtoSig {
    public static DtoSigContactNotAvailable create(Token contactId) {
        DtoSigContactNotAvailable dto = new DtoSigContactNotAvailable();
        dto.contactId = contactId;
        return dto;
    }
    // sig:'f'
    @Override public byte getSignal() { return 102; }

    public Token contactId;
    /*****************************************************************************/
    @Override
    public ProtocolMarker addTo(ProtocolMarker marker) {
        PacketBuilder builder = (PacketBuilder) marker;
        // The packet body is just the id; the labelled copy is added only when the DebugConfig
        // flag is set.
        builder.appendId(contactId);
        if (((DebugConfig) ActivityLauncher.jsonLogger).featureEnabled) builder.appendField("contactId", contactId);
        return marker;
    }
}
