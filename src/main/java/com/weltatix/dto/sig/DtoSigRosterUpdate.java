/*
 * Signal 77, carrying a roster code byte and one contact id. DtoSigRosterNotAvailable inherits
 * this layout and changes only the signal.
 */
package com.weltatix.dto.sig;

import app.debug.config.DebugConfig;
import app.ui.util.ActivityLauncher;
import app.binary.PacketBuilder;
import app.token.Token;
import contact.ProtocolConstants;
import contact.ProtocolMarker;

public class DtoSigRosterUpdate extends DtoSig {
    public static DtoSigRosterUpdate create(byte rosterCode, Token contactId) {
        DtoSigRosterUpdate dto = new DtoSigRosterUpdate();
        dto.rosterCode = rosterCode;
        dto.contactId = contactId;
        return dto;
    }
    //:sig:77
    @Override public byte getSignal() { return 77; }

    public byte rosterCode;
    public Token contactId;

    /*****************************************************************************/
    @Override
    public ProtocolMarker addTo(ProtocolMarker marker) {
        PacketBuilder builder = (PacketBuilder) marker;
        // The code byte comes first, then the id. Subclasses that reuse this method get the same
        // two-field body.
        builder.appendByte(rosterCode);
        builder.appendId(contactId);
        if (((DebugConfig) ActivityLauncher.jsonLogger).featureEnabled) {
            // The debug log shows the code's name from ProtocolConstants.messageTypeName instead
            // of the number.
            builder.appendField("rosterCode", ProtocolConstants.messageTypeName(rosterCode));
            builder.appendField("contactId", contactId);
        }
        return marker;
    }

}
