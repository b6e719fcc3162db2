/*
 * Carries a unicast chat message from one sender to one recipient. It is built only from values.
 * addTo writes the sender token, device, recipient token, message id, meta byte, server time,
 * payload, quoted message, a facet string built from enterpriseId and evraLioId, and finally
 * evraLioId. Unlike the multicast form, every field except offset and the type byte can be changed
 * after construction.
 */
package com.weltatix.dto.sig.messages;

import app.ui.util.ActivityLauncher;
import app.binary.PacketBuilder;
import app.message.dto.MessageDto;
import app.token.Token;
import app.util.Utils;
import contact.ContactId;
import contact.ProtocolConstants;
import contact.ProtocolMarker;

import com.weltatix.dto.sig.messages.payload.DtoMsgPayload;

import java.util.Date;

public class DtoMsgUnicastChat extends DtoMsg {

    /**
     * Queue position supplied by the caller; it is kept locally and never written to the packet.
     */
    public final long offset;

    /**
     * These fields are not final, so holders of the object can change them before addTo, and the
     * packet reflects their values at that moment.
     */
    public Token fromSingleId;
    public ContactId fromDeviceId;
    public Token toSyncId;
    public long fromMessageId;
    public byte messageMeta;
    public long serverTime;
    public DtoMsgPayload message;
    public MessageDto quoteMessage;
    public Token enterpriseId;
    public Token evraLioId;

    public DtoMsgUnicastChat(long offset, byte msgType,
                             Token senderId, ContactId fromDeviceId, Token recipId, long msgId,
                             byte meta, long now, byte[] payload, byte[] quotePay,
                             Token enterpriseId, Token evraLioId) {
        super(msgType);
        this.offset = offset;

        fromSingleId = senderId;
        this.fromDeviceId = fromDeviceId;
        toSyncId = recipId;
        fromMessageId = msgId;
        messageMeta = meta;
        serverTime = now;
        // Payload and quote are decoded at construction, as in the multicast form; assigning
        // message or quoteMessage later replaces what addTo writes.
        message = DtoMsgPayload.create(msgType, payload);
        quoteMessage = MessageDto.fromBytes(quotePay);
        this.enterpriseId = enterpriseId;
        this.evraLioId = evraLioId;
    }

    @Override
    public ProtocolMarker addTo(ProtocolMarker BuilderIn) {
        ProtocolMarker pktBuilder = super.addTo(BuilderIn);
        PacketBuilder pkt = (PacketBuilder) pktBuilder;

        // The facet string is derived from enterpriseId and evraLioId at write time, not stored.
        String facetIn = ProtocolConstants.encodeTokens(enterpriseId, null, evraLioId);
        byte[] payload = message == null ? null : message.getBytes();
        ProtocolMarker quoteMsgBuilder = quoteMessage == null ? null : quoteMessage.toWire();

        // Compared with the multicast layout, this adds toSyncId after the device id and a
        // trailing token after the facet.
        pkt.appendId(fromSingleId);
        pkt.appendContact(fromDeviceId);
        pkt.appendId(toSyncId);
        pkt.appendLong(fromMessageId);
        pkt.appendByte(messageMeta);
        pkt.appendLong(serverTime);
        pkt.appendBytes(payload);
        pkt.appendMessage(quoteMsgBuilder);
        pkt.appendString(facetIn);
        // evraLioId is written a second time as its own token after the facet that already
        // includes it.
        pkt.appendId(evraLioId);

        if (ActivityLauncher.jsonLogger.debug) {
            pkt.appendField("fromSingleId", fromSingleId);
            pkt.appendField("fromDeviceId", fromDeviceId);
            pkt.appendField("toSyncId", toSyncId);
            pkt.appendField("fromMessageId", fromMessageId);
            pkt.appendField("messageMeta", ProtocolConstants.defaultName(messageMeta));
            pkt.appendField("serverTime", Utils.formatDate(new Date(serverTime)));
            pkt.appendField("message", ProtocolConstants.describePayload(messageType, payload));
            pkt.appendField("quoteMessage", quoteMsgBuilder == null ? null : ((PacketBuilder) quoteMsgBuilder).describe());
            // The logged facet is the same derived string that was written, so the debug view
            // matches the bytes.
            pkt.appendField("facet", facetIn);
            pkt.appendField("evraLioId", evraLioId);
        }

        return pkt;
    }

    /**
     * Returns the local queue position given at construction.
     */
    public long getMessageOffset() {
        return offset;
    }

    @Override
    public boolean isUnicastChatMsg() {
        return true;
    }
}
