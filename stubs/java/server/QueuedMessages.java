package server;

import app.binary.PacketBuilder;
import app.token.Token;
import contact.ContactId;
import contact.ProtocolMarker;

import com.weltatix.dto.sig.messages.DtoMsg;
import com.weltatix.dto.sig.messages.DtoMsgReceipt;
import com.weltatix.dto.sig.messages.DtoMsgSys;
import com.weltatix.dto.sig.messages.system.DtoSysMsgGroupReceipt;

/**
 * Stand-in server (not part of the app): the messages the loopback server puts in queues, written
 * field for field in the order SyncChatHandler.drainMessages and syncMessages read them. The
 * message body and quote are relayed as the sending device wrote them, byte for byte.
 */
public final class QueuedMessages {

    private QueuedMessages() {
    }

    /**
     * A chat message in a user's own queue: sender, sending device, recipient, the sender's message
     * id, meta byte, server time, body, quote and the facet route, then the post id (null: the
     * receiver takes it from the route).
     */
    public static class Unicast extends DtoMsg {
        public final Token from;
        public final ContactId fromDevice;
        public final Token to;
        public final long messageId;
        public final byte meta;
        public final long serverTime;
        public final byte[] body;
        public final byte[] quote;
        public final String facet;

        public Unicast(byte type, Token from, ContactId fromDevice, Token to, long messageId, byte meta,
                       long serverTime, byte[] body, byte[] quote, String facet) {
            super(type);
            this.from = from;
            this.fromDevice = fromDevice;
            this.to = to;
            this.messageId = messageId;
            this.meta = meta;
            this.serverTime = serverTime;
            this.body = body;
            this.quote = quote;
            this.facet = facet;
        }

        @Override
        public ProtocolMarker addTo(ProtocolMarker marker) {
            PacketBuilder builder = (PacketBuilder) super.addTo(marker);
            builder.appendId(from);
            builder.appendContact(fromDevice);
            builder.appendId(to);
            builder.appendLong(messageId);
            builder.appendByte(meta);
            builder.appendLong(serverTime);
            builder.appendBytes(body);
            builder.appendBytes(quote);
            builder.appendString(facet);
            builder.appendId(null);
            return builder;
        }
    }

    /**
     * A message in a group's, channel's or poll's queue: as Unicast without the recipient and the
     * post id.
     */
    public static class Multicast extends DtoMsg {
        public final Token from;
        public final ContactId fromDevice;
        public final long messageId;
        public final byte meta;
        public final long serverTime;
        public final byte[] body;
        public final byte[] quote;
        public final String facet;

        public Multicast(byte type, Token from, ContactId fromDevice, long messageId, byte meta, long serverTime,
                         byte[] body, byte[] quote, String facet) {
            super(type);
            this.from = from;
            this.fromDevice = fromDevice;
            this.messageId = messageId;
            this.meta = meta;
            this.serverTime = serverTime;
            this.body = body;
            this.quote = quote;
            this.facet = facet;
        }

        @Override
        public ProtocolMarker addTo(ProtocolMarker marker) {
            PacketBuilder builder = (PacketBuilder) super.addTo(marker);
            builder.appendId(from);
            builder.appendContact(fromDevice);
            builder.appendLong(messageId);
            builder.appendByte(meta);
            builder.appendLong(serverTime);
            builder.appendBytes(body);
            builder.appendBytes(quote);
            builder.appendString(facet);
            return builder;
        }
    }

    /**
     * A system message (type 57) telling a device that a chat changed under it: code 1 the user was
     * removed from it. The device fetches the chat again.
     */
    public static class ChatChanged extends DtoMsgSys {
        public ChatChanged(byte code, Token chatId) {
            super(code, chatId);
        }
    }

    /**
     * A system message (type 57, code 4) telling the chat's devices that a message was deleted for
     * everyone: the device that sent it and its message id there (as SyncChatHandler.applySystem
     * reads them for UpdateMessageTask).
     */
    public static class MessageRemoved extends DtoMsgSys {
        public final ContactId fromDevice;
        public final long messageId;

        public MessageRemoved(Token chatId, ContactId fromDevice, long messageId) {
            super((byte) 4, chatId);
            this.fromDevice = fromDevice;
            this.messageId = messageId;
        }

        @Override
        public ProtocolMarker addTo(ProtocolMarker marker) {
            PacketBuilder builder = (PacketBuilder) super.addTo(marker);
            builder.appendContact(fromDevice);
            builder.appendLong(messageId);
            return builder;
        }
    }

    /**
     * A member's receipt for a group message (type 57, code 2): the receipt's line, then the id of
     * the member who received or read it (as SyncChatHandler.applySystem reads them).
     */
    public static class GroupReceipt extends DtoSysMsgGroupReceipt {
        public final Token memberId;

        public GroupReceipt(Token groupId, DtoMsgReceipt message, Token memberId) {
            super(groupId, message);
            this.memberId = memberId;
        }

        @Override
        public ProtocolMarker addTo(ProtocolMarker marker) {
            return ((PacketBuilder) super.addTo(marker)).appendId(memberId);
        }
    }

    /** The body of a group action naming one member (types 53 added and 54 removed). */
    public static byte[] memberBody(Token member) {
        return new PacketBuilder().appendId(member).toBytes();
    }

    /** The body of a group change (type 52): which property, and its new value. */
    public static byte[] changeBody(byte property, String value) {
        return new PacketBuilder().appendByte(property).appendString(value).toBytes();
    }

    /** The body of a poll or post message (type 40): version 1, the poll's kind and its id. */
    public static byte[] pollBody(byte kind, Token pollId) {
        return new PacketBuilder().appendByte((byte) 1).appendByte(kind).appendId(pollId).toBytes();
    }
}
