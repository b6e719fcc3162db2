/*
 * Represents a delivery receipt for an earlier message. It names the target device and message id
 * and carries a state byte and a server time. addTo and the reading constructor use the same order
 * after the type byte: device, message id, state, time.
 */
package com.weltatix.dto.sig.messages;

import app.ui.util.ActivityLauncher;
import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.util.Utils;
import contact.ContactId;
import contact.DataInput;
import contact.ProtocolConstants;
import contact.ProtocolMarker;

import java.util.Date;

public class DtoMsgReceipt extends DtoMsg {
    public final ContactId toDeviceId;
    public final long toMessageId;
    public final byte state;
    public final long serverTime;

    public DtoMsgReceipt(ContactId toDeviceId, long toMessageId, byte st, long now) {
        // The values constructor fixes the type byte at 50 instead of taking it from the caller.
        super((byte) 50);
        this.toDeviceId = toDeviceId;
        this.toMessageId = toMessageId;
        state = st;
        serverTime = now;
    }

    @Override
    public ProtocolMarker addTo(ProtocolMarker BuilderIn) {
        ProtocolMarker pktBuilder = super.addTo(BuilderIn);
        PacketBuilder pkt = (PacketBuilder) pktBuilder;
        pkt.appendContact(toDeviceId);
        pkt.appendLong(toMessageId);
        pkt.appendByte(state);
        pkt.appendLong(serverTime);

        if (ActivityLauncher.jsonLogger.debug) {
            pkt.appendField("toDeviceId", toDeviceId);
            pkt.appendField("toMessageId", toMessageId);
            // The state is named through attachStateName only in debug output; the wire carries
            // just the raw byte.
            pkt.appendField("state", ProtocolConstants.attachStateName(state));
            pkt.appendField("serverTime", Utils.formatDate(new Date(serverTime)));
        }

        return pkt;
    }

    @Override
    public boolean isReceiptMsg() {
        return true;
    }

    public DtoMsgReceipt(DataInput bb) {
        // Unlike the values constructor, this one does not force the type to 50; it keeps whatever
        // byte the input holds.
        super(bb);
        ByteReader buffer = (ByteReader) bb;
        toDeviceId = buffer.readMessage();
        toMessageId = buffer.readLong();
        state = buffer.readByte();
        serverTime = buffer.readLong();
    }
}
