/*
 * Carries a multicast chat message: sender sync token, sending device, message id, meta byte,
 * server time, typed payload, optional quoted message and a facet string. One constructor builds
 * it from values and the other reads it from a ByteReader; addTo writes the fields in exactly the
 * order that reader consumes them. The offset never goes on the wire; it stays local and is
 * exposed through getMessageOffset.
 */
package com.weltatix.dto.sig.messages;

import app.ui.util.ActivityLauncher;
import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.message.dto.MessageDto;
import app.token.Token;
import app.util.Utils;
import contact.ContactId;
import contact.DataInput;
import contact.ProtocolConstants;
import contact.ProtocolMarker;

import com.weltatix.dto.sig.messages.payload.DtoMsgPayload;

import java.util.Date;

public class DtoMsgMulticastChat extends DtoMsg {

    /**
     * Position of this message in its queue, supplied by the caller; addTo never writes it and the
     * reading constructor takes it as a parameter instead of from the input.
     */
    public final long offset;

    public final Token fromSyncId;
    public final ContactId fromDeviceId;
    public final long fromMessageId;
    public final byte messageMeta;
    public final long serverTime;
    public final DtoMsgPayload message;
    public final MessageDto quoteMessage;
    public final String facet;

    public DtoMsgMulticastChat(long offset, byte msgType,
                               Token senderId, ContactId fromDeviceId, long fromMessageId, byte meta, long now,
                               byte[] payload, byte[] quotePay, String theFacet) {
        super(msgType);
        this.offset = offset;

        this.fromSyncId = senderId;
        this.fromDeviceId = fromDeviceId;
        this.fromMessageId = fromMessageId;

        messageMeta = meta;
        serverTime = now;

        // Payload bytes are wrapped according to the message type, and quote bytes are decoded
        // into a MessageDto. Both happen at construction, so addTo re-encodes these objects rather
        // than writing the original arrays.
        message = DtoMsgPayload.create(msgType, payload);
        quoteMessage = MessageDto.fromBytes(quotePay);
        facet = theFacet;
    }

    @Override
    public ProtocolMarker addTo(ProtocolMarker BuilderIn) {
        ProtocolMarker pktBuilder = super.addTo(BuilderIn);
        PacketBuilder pkt = (PacketBuilder) pktBuilder;
        // A missing payload or quote is passed on as null rather than skipped; its encoding is
        // left to PacketBuilder.
        byte[] payload = message == null ? null : message.getBytes();
        ProtocolMarker quoteMsgBuilder = quoteMessage == null ? null : quoteMessage.toWire();

        // This order must match the reading constructor field for field: id, device, message id,
        // meta, time, payload, quote, facet.
        pkt.appendId(fromSyncId);
        pkt.appendContact(fromDeviceId);
        pkt.appendLong(fromMessageId);
        pkt.appendByte(messageMeta);
        pkt.appendLong(serverTime);
        pkt.appendBytes(payload);
        pkt.appendMessage(quoteMsgBuilder);
        pkt.appendString(facet);

        if (ActivityLauncher.jsonLogger.debug) {
            pkt.appendField("fromSyncId", fromSyncId);
            pkt.appendField("fromDeviceId", fromDeviceId);
            pkt.appendField("fromMessageId", fromMessageId);
            pkt.appendField("messageMeta", ProtocolConstants.defaultName(messageMeta));
            // serverTime is treated as epoch milliseconds when it is formatted for the log.
            pkt.appendField("serverTime", Utils.formatDate(new Date(serverTime)));
            pkt.appendField("message", ProtocolConstants.describePayload(messageType, payload));
            pkt.appendField("quoteMessage", quoteMsgBuilder == null ? null : ((PacketBuilder) quoteMsgBuilder).describe());
            pkt.appendField("facet", facet);
        }

        return pkt;
    }

    public long getMessageOffset() {
        return offset;
    }

    @Override
    public boolean isMulticastChatMsg() {
        return true;
    }

    public DtoMsgMulticastChat(long offset, DataInput bb) {
        super(bb);
        this.offset = offset;

        ByteReader buffer = (ByteReader) bb;
        fromSyncId = buffer.readId();
        // readMessage sits at the same position where addTo calls appendContact, so it yields the
        // device id.
        fromDeviceId = buffer.readMessage();
        fromMessageId = buffer.readLong();
        messageMeta = buffer.readByte();
        serverTime = buffer.readLong();
        byte[] payload = buffer.readBytes();
        // messageType was already set by super(bb), so the payload is decoded with the type byte
        // just read.
        message = DtoMsgPayload.create(messageType, payload);
        byte[] quoteBytes = buffer.readBytes();
        quoteMessage = MessageDto.fromBytes(quoteBytes);
        facet = buffer.readString();
    }
}
