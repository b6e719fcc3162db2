/*
 * Signal 78, carrying a roster record: a roster code byte, the contact id it concerns, an update
 * time and an array of contact ids, written in that order.
 */
package com.weltatix.dto.sig;

import app.debug.config.DebugConfig;
import app.ui.util.ActivityLauncher;
import app.binary.PacketBuilder;
import app.token.Token;
import contact.ProtocolConstants;
import contact.ProtocolMarker;

/**The Roster Data Record
 */
public class DtoSigRosterData extends DtoSig {
    public static DtoSigRosterData create(byte rosterCode, Token contactId, long updateTime, Token[] contactIds) {
        DtoSigRosterData dto = new DtoSigRosterData();
        dto.rosterCode = rosterCode;
        dto.contactId = contactId;
        dto.updateTime = updateTime;
        dto.contactIds = contactIds;
        return dto;
    }
    //:sig:78
    @Override public byte getSignal() { return 78; }

    public byte rosterCode;
    public Token contactId;
    public long updateTime;
    public Token[] contactIds;
    /*****************************************************************************/
    @Override
    public ProtocolMarker addTo(ProtocolMarker marker) {
        PacketBuilder builder = (PacketBuilder) marker;
        // The code byte comes first, then the id, the time and the id array through appendIds; a
        // reader has to follow this order.
        builder.appendByte(rosterCode);
        builder.appendId(contactId);
        builder.appendLong(updateTime);
        builder.appendIds(contactIds);
        if (((DebugConfig) ActivityLauncher.jsonLogger).featureEnabled) {
            // Debug output names the roster code through ProtocolConstants.messageTypeName and
            // logs the whole id array.
            builder.appendField("rosterCode", ProtocolConstants.messageTypeName(rosterCode));
            builder.appendField("contactId", contactId);
            builder.appendField("updateTime", updateTime);
            builder.appendField("contactIds", contactIds);
        }
        return marker;
    }
}
