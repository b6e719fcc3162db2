/*
 * Carries an acceptance acknowledgement under signal 81: a contact id, a message id and a state
 * byte, appended to the binary packet in that order.
 */
package com.weltatix.dto.sig;

import app.debug.config.DebugConfig;
import app.ui.util.ActivityLauncher;
import app.binary.PacketBuilder;
import contact.ContactId;
import contact.ProtocolConstants;
import contact.ProtocolMarker;

public class DtoSigAcceptAck extends DtoSig {
    public static DtoSigAcceptAck create(ContactId fromDeviceId, long fromMessageId, byte state) {
        DtoSigAcceptAck dto = new DtoSigAcceptAck();
        dto.fromDeviceId = fromDeviceId;
        dto.fromMessageId = fromMessageId;
        dto.state = state;
        return dto;
    }
    // sig:81
    @Override public byte getSignal() { return 81; }

    public ContactId fromDeviceId;
    public long fromMessageId;
    public byte state;
    /*****************************************************************************/
    @Override
    public ProtocolMarker addTo(ProtocolMarker marker) {
        // The marker must be a PacketBuilder. Fields go out as contact, long, byte, and a reader
        // has to take them in the same order.
        PacketBuilder builder = (PacketBuilder) marker;
        builder.appendContact(fromDeviceId);
        builder.appendLong(fromMessageId);
        builder.appendByte(state);
        // Labelled debug fields are added only when the DebugConfig logger flag is on. In them the
        // state appears as its name from ProtocolConstants.attachStateName, not as the raw byte.
        if (((DebugConfig) ActivityLauncher.jsonLogger).featureEnabled) {
            builder.appendField("fromDeviceId", fromDeviceId);
            builder.appendField("fromMessageId", fromMessageId);
            builder.appendField("state", ProtocolConstants.attachStateName(state));
        }
        return marker;
    }
}
