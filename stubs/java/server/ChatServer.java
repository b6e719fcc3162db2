/*
 * Every frame is handled under the ServerState lock, which also guards the sessions list, so
 * accept and the pushes it triggers see one consistent state; a frame that throws is logged and
 * dropped. accept decodes the payload with the client's DTO readers and routes it by its type
 * byte, ignoring everything but Open until the session is ready. Changes to queues, rosters,
 * presence or contact data fan out through sendTo, which reaches every ready session of an
 * account, and through send, which frames type plus bytes and skips closed sockets. Sockets are
 * closed on a separate thread, so no lock is held across a close.
 */
package server;

import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.message.EncodedBody;
import app.model.ref.Version;
import app.token.Token;
import contact.ContactId;
import contact.ProtocolConstants;
import contact.ProtocolMarker;

import com.weltatix.dto.msg.DtoMsgGetRoster;
import com.weltatix.dto.msg.DtoMsgGetSingleSnap;
import com.weltatix.dto.msg.DtoMsgGroupCommitOffset;
import com.weltatix.dto.msg.DtoMsgMessageSend;
import com.weltatix.dto.msg.DtoMsgMessageSendOnline;
import com.weltatix.dto.msg.DtoMsgMulticastQueueDrain;
import com.weltatix.dto.msg.DtoMsgOpen;
import com.weltatix.dto.msg.DtoMsgReceiptsSend;
import com.weltatix.dto.msg.DtoMsgSingleCommitOffset;
import com.weltatix.dto.msg.DtoMsgSingleQueueDrain;
import com.weltatix.dto.msg.DtoMsgSubscibeOnline;
import com.weltatix.dto.msg.DtoMsgSubscribeContact;
import com.weltatix.dto.msg.DtoMsgSubscribePollChat;
import com.weltatix.dto.msg.DtoMsgSubscribePollData;
import com.weltatix.dto.msg.DtoMsgUnsubscribeContact;
import com.weltatix.dto.msg.DtoMsgUnsubscribeOnline;
import com.weltatix.dto.msg.DtoMsgUnsubscribePollChat;
import com.weltatix.dto.msg.DtoMsgUnsubscribePollData;
import com.weltatix.dto.msg.DtoReceiptSend;
import com.weltatix.dto.rpc.DtoSigRpcResponse;
import com.weltatix.dto.sig.DtoSig;
import com.weltatix.dto.sig.DtoSigAcceptAck;
import com.weltatix.dto.sig.DtoSigAuthorized;
import com.weltatix.dto.sig.DtoSigContactData;
import com.weltatix.dto.sig.DtoSigContactDataSingle;
import com.weltatix.dto.sig.DtoSigContactNotAvailable;
import com.weltatix.dto.sig.DtoSigMessageReceiveOnline;
import com.weltatix.dto.sig.DtoSigMulticastQueueDrain;
import com.weltatix.dto.sig.DtoSigPendingMessage;
import com.weltatix.dto.sig.DtoSigRosterData;
import com.weltatix.dto.sig.DtoSigRosterNotAvailable;
import com.weltatix.dto.sig.DtoSigRosterUpdate;
import com.weltatix.dto.sig.DtoSigSinglePrivacy;
import com.weltatix.dto.sig.DtoSigSingleQueueDrain;
import com.weltatix.dto.sig.DtoSigSingleSnapData;
import com.weltatix.dto.sig.DtoSigUnauthorized;
import com.weltatix.dto.sig.messages.DtoMsg;
import com.weltatix.dto.sig.messages.DtoMsgReceipt;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in server (not part of the app): the chat socket of the loopback server. It speaks what
 * SyncChatClient and SyncWebSocketConnection speak: one binary message per frame, a type byte and
 * the frame's payload; the session token comes in the "ClientId" header of the handshake. A device
 * opens its session with [11 Open] and is answered [71 Authorized] or [72 Unauthorized]; then it
 * subscribes, sends messages and receipts, drains its queues and makes calls [10 RPC], and hears
 * pushes for what it follows. The client's frames are read with its own DTO readers and the
 * answers written with its own DtoSig writers.
 */
public class ChatServer extends WebSocketServer {

    /** A page of a queue drain holds at most this many messages. */
    public static final int PAGE_SIZE = 50;

    /** Presence codes of [82]: online, offline (with the last-seen time), typing. */
    public static final byte ONLINE = 25, OFFLINE = 26, TYPING = 27;

    /** Message states: dropped by the server, accepted by the server, received, read. */
    public static final byte OUT_DROP = 3, OUT_SERVER_ACK = 5, OUT_RECEIPT = 6, OUT_READ = 7;

    /** Close reasons of [72]. */
    public static final byte CONTACT_ABSENT = 2, DEVICE_ABSENT = 3, DEVICE_RELOGIN = 4, UPGRADE = 5;

    public final LoopbackServer server;
    public final ServerState state;
    public final RpcCalls rpcs;
    public final List<Session> sessions = new ArrayList<>();
    public final CountDownLatch started = new CountDownLatch(1);

    public ChatServer(LoopbackServer server, InetSocketAddress address) {
        super(address);
        this.server = server;
        this.state = server.state;
        this.rpcs = new RpcCalls(server, this);
        setReuseAddr(true);
    }

    /**
     * One socket of one device; ready once its Open was authorized.
     */
    public static class Session {
        public final WebSocket socket;
        public final String clientId;
        public ServerState.Account account;
        public ContactId deviceId;
        public boolean ready;
        public boolean online;
        public final Set<Token> contactSubscriptions = new HashSet<>();
        public final Set<Token> onlineSubscriptions = new HashSet<>();
        public final Set<Token> pollSubscriptions = new HashSet<>();
        public final Set<Token> pollChatSubscriptions = new HashSet<>();

        public Session(WebSocket socket, String clientId) {
            this.socket = socket;
            this.clientId = clientId;
        }
    }

    //region SOCKET

    @Override
    public void onStart() {
        started.countDown();
    }

    public void awaitStarted() throws InterruptedException {
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("chat socket did not start on " + getPort());
        }
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        Session session = new Session(socket, handshake.getFieldValue("ClientId"));
        socket.setAttachment(session);
        synchronized (state) {
            sessions.add(session);
        }
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        Session session = socket.getAttachment();
        if (session == null) {
            return;
        }
        synchronized (state) {
            sessions.remove(session);
            if (session.ready && session.online) {
                session.online = false;
                updatePresence(session.account);
            }
        }
    }

    @Override
    public void onMessage(WebSocket socket, String message) {
        // The client speaks the binary form only.
        server.log("chat: ignored a text frame of " + message.length() + " chars");
    }

    @Override
    public void onMessage(WebSocket socket, ByteBuffer frame) {
        Session session = socket.getAttachment();
        if (session == null || !frame.hasRemaining()) {
            return;
        }
        byte type = frame.get();
        ByteBuffer payload = frame.slice();
        synchronized (state) {
            try {
                accept(session, type, payload);
            } catch (RuntimeException e) {
                server.log("chat: frame " + type + " failed: " + e);
            }
        }
    }

    @Override
    public void onError(WebSocket socket, Exception ex) {
        server.log("chat: " + ex);
    }

    //endregion

    //region FRAMES

    public void accept(Session session, byte type, ByteBuffer payload) {
        if (type == 11) {
            open(session, DtoMsgOpen.create(body(payload)));
            return;
        }
        if (!session.ready) {
            // Until the session is authorized nothing else is taken.
            return;
        }
        ServerState.Account self = session.account;
        switch (type) {
            case 7:
                setOnline(session, false);
                break;
            case 8:
                setOnline(session, true);
                break;
            case 10:
                rpcs.call(session, new ByteReader(payload));
                break;
            case 12:
                // Pong: the device is alive.
                break;
            case 13: {
                DtoMsgSubscribeContact request = DtoMsgSubscribeContact.create(body(payload));
                session.contactSubscriptions.add(request.contactId);
                if (state.support.id.equals(request.contactId) && state.support.members.add(self.id)) {
                    server.joinSupport(self);
                }
                DtoSig data = contactData(request.contactId, self);
                if (data == null) {
                    send(session, DtoSigContactNotAvailable.create(request.contactId));
                } else if (((DtoSigContactData) data).updateTime > request.updateTime) {
                    send(session, data);
                }
                break;
            }
            case 14: {
                DtoMsgGetSingleSnap request = DtoMsgGetSingleSnap.create(body(payload));
                DtoSig data = contactData(request.otherSingleId, self);
                if (data instanceof DtoSigContactDataSingle) {
                    send(session, DtoSigSingleSnapData.createSingleSnap((DtoSigContactDataSingle) data));
                } else {
                    send(session, DtoSigContactNotAvailable.create(request.otherSingleId));
                }
                break;
            }
            case 15:
                session.contactSubscriptions.remove(DtoMsgUnsubscribeContact.create(body(payload)).contactId);
                break;
            case 16: {
                Token id = DtoMsgSubscibeOnline.create(body(payload)).chatId;
                session.onlineSubscriptions.add(id);
                ServerState.Account other = state.findAccount(id);
                if (other != null && mayWatch(other, self)) {
                    send(session, presenceOf(other, self));
                }
                break;
            }
            case 17:
                session.onlineSubscriptions.remove(DtoMsgUnsubscribeOnline.create(body(payload)).chatId);
                break;
            case 18: {
                DtoMsgSubscribePollData request = DtoMsgSubscribePollData.create(body(payload));
                session.pollSubscriptions.add(request.pollId);
                ServerState.Poll poll = state.polls.get(request.pollId);
                // The client sends the sequence of the results it holds in the first count.
                if (poll != null && poll.sequence != request.subPollTouchCount) {
                    rpcs.polls.sendResult(session, poll);
                }
                break;
            }
            case 19:
                session.pollSubscriptions.remove(DtoMsgUnsubscribePollData.create(body(payload)).pollId);
                break;
            case 20: {
                DtoMsgSubscribePollChat request = DtoMsgSubscribePollChat.create(body(payload));
                session.pollChatSubscriptions.add(request.pollId);
                ServerState.Poll poll = state.polls.get(request.pollId);
                if (poll != null && poll.comments.lastOffset > request.currentOffset) {
                    drainMulticast(session, request.pollId, poll.comments, request.currentOffset);
                }
                break;
            }
            case 21:
                session.pollChatSubscriptions.remove(DtoMsgUnsubscribePollChat.create(body(payload)).pollId);
                break;
            case 22:
                getRoster(session, DtoMsgGetRoster.create(body(payload)));
                break;
            case 23:
                sendOnline(session, DtoMsgMessageSendOnline.create(body(payload)));
                break;
            case 24:
                sendMessage(session, DtoMsgMessageSend.create(body(payload)));
                break;
            case 25:
                for (DtoReceiptSend receipt : DtoMsgReceiptsSend.create(body(payload)).receiptSendList) {
                    relayReceipt(self, receipt);
                }
                break;
            case 26: {
                long offset = DtoMsgSingleQueueDrain.create(body(payload)).currentOffset;
                drainSingle(session, Math.max(offset, self.queue.committed));
                break;
            }
            case 27: {
                DtoMsgMulticastQueueDrain request = DtoMsgMulticastQueueDrain.create(body(payload));
                ServerState.Chat chat = state.findChat(request.chatId);
                if (chat != null && chat.members.contains(self.id)) {
                    Long committed = chat.committed.get(self.id);
                    long from = Math.max(request.currentOffset, committed == null ? 0L : committed);
                    drainMulticast(session, chat.id, chat.queue, from);
                } else {
                    ServerState.Poll poll = state.polls.get(request.chatId);
                    if (poll != null) {
                        drainMulticast(session, poll.syncId, poll.comments, request.currentOffset);
                    }
                }
                break;
            }
            case 28:
                commitSingle(self, DtoMsgSingleCommitOffset.create(body(payload)).messageOffset);
                break;
            case 29: {
                DtoMsgGroupCommitOffset request = DtoMsgGroupCommitOffset.create(body(payload));
                if (request.groupIds != null && request.groupOffsets != null) {
                    for (int i = 0; i < request.groupIds.length && i < request.groupOffsets.length; i++) {
                        ServerState.Chat chat = state.findChat(request.groupIds[i]);
                        if (chat != null && chat.members.contains(self.id)) {
                            Long committed = chat.committed.get(self.id);
                            chat.committed.put(self.id, Math.max(committed == null ? 0L : committed,
                                    Math.min(request.groupOffsets[i], chat.queue.lastOffset)));
                        }
                    }
                }
                break;
            }
            default:
                server.log("chat: unknown frame " + type);
        }
    }

    /**
     * [11] Who this device is. The app's build must be one the server takes (minBuild), the account
     * must exist and this must be its current device.
     */
    public void open(Session session, DtoMsgOpen open) {
        // The build is the second field of the app's version ("release, 526, 2019.11.13").
        String[] version = String.valueOf(open.versionStr).split(",\\s*");
        if (server.minBuild > 0 && (version.length < 2 || Integer.parseInt(version[1]) < server.minBuild)) {
            refuse(session, UPGRADE);
            return;
        }
        ServerState.Account account = state.findAccount(open.singleId);
        if (account == null) {
            refuse(session, CONTACT_ABSENT);
            return;
        }
        if (!ContactId.equalsNullSafe(account.deviceId, open.deviceId)) {
            refuse(session, account.pastDevices.contains(open.deviceId) ? DEVICE_RELOGIN : DEVICE_ABSENT);
            return;
        }
        // A newer socket of the same device replaces the older one.
        for (Session other : new ArrayList<>(sessions)) {
            if (other != session && other.account == account) {
                sessions.remove(other);
                closeLater(other.socket);
            }
        }
        session.account = account;
        session.deviceId = open.deviceId;
        session.ready = true;
        account.clientVersion = open.versionStr;
        send(session, DtoSigAuthorized.create(false));
        server.log("chat: " + describe(account) + " signed in");
        if (open.processOnline) {
            setOnline(session, true);
        }
        // Waiting messages are announced; the device drains them.
        if (!account.queue.items.isEmpty()) {
            send(session, DtoSigPendingMessage.create(account.id));
        }
        for (Token chatId : account.roster(ServerState.CHATS).ids) {
            ServerState.Chat chat = state.findChat(chatId);
            Long committed = chat == null ? null : chat.committed.get(account.id);
            if (chat != null && chat.queue.lastOffset > (committed == null ? 0L : committed)) {
                send(session, DtoSigPendingMessage.create(chat.id));
            }
            // So are the member lists (a group joined while offline, as an enterprise's at sign-up);
            // the device asks for each it holds another time of.
            if (chat != null) {
                send(session, DtoSigRosterUpdate.create((byte) 66, chat.id));
            }
        }
    }

    public void refuse(Session session, byte reason) {
        send(session, DtoSigUnauthorized.create(reason));
        closeLater(session.socket);
    }

    /**
     * Callers hold the state lock, and the library calls onClose (which takes it) holding the
     * socket's lock: closing here could deadlock with a socket the client is closing itself.
     */
    public static void closeLater(WebSocket socket) {
        new Thread(socket::close, "chat close").start();
    }

    /**
     * [22] A roster by code: the user's own (61, 62, 63, 65, 106) or a chat's members (66). A roster
     * is sent when the device holds another time than the server's.
     */
    public void getRoster(Session session, DtoMsgGetRoster request) {
        ServerState.Account self = session.account;
        byte code = request.rosterCode;
        if (Token.equalsNullSafe(request.contactId, self.id) && isUserRoster(code)) {
            ServerState.Roster roster = self.roster(code);
            if (roster.time != request.updateTime) {
                send(session, DtoSigRosterData.create(code, self.id, roster.time, roster.toArray()));
            }
            return;
        }
        ServerState.Chat chat = state.findChat(request.contactId);
        if (code == 66 && chat != null && chat.members.contains(self.id)) {
            if (chat.membersTime != request.updateTime) {
                // A group lists its members; a channel lists its hosts (its followers come by RPC).
                Set<Token> ids = chat.isChannel() ? chat.admins : chat.members;
                send(session, DtoSigRosterData.create(code, chat.id, chat.membersTime, ids.toArray(new Token[0])));
            }
            return;
        }
        send(session, DtoSigRosterNotAvailable.create(code, request.contactId));
    }

    public static boolean isUserRoster(byte code) {
        return code == ServerState.BLOCKED_PROFILES || code == ServerState.BLOCKED_PRESENCE
                || code == ServerState.CONTACTS || code == ServerState.CHATS || code == ServerState.FACETS;
    }

    /**
     * [23] Typing in a chat: the other user hears it under the sender's id; a group's members hear
     * it under the group's id with the typer's id as its text.
     */
    public void sendOnline(Session session, DtoMsgMessageSendOnline request) {
        if (request.onlineCode != TYPING) {
            return;
        }
        ServerState.Account self = session.account;
        ServerState.Account other = state.findAccount(request.toContactId);
        if (other != null) {
            if (!other.hasBlocked(self.id)) {
                sendTo(other, DtoSigMessageReceiveOnline.create(self.id, TYPING, null));
            }
            return;
        }
        ServerState.Chat chat = state.findChat(request.toContactId);
        if (chat != null && chat.members.contains(self.id)) {
            for (Token member : chat.members) {
                if (!member.equals(self.id)) {
                    sendTo(state.findAccount(member), DtoSigMessageReceiveOnline.create(chat.id, TYPING, self.id.toString()));
                }
            }
        }
    }

    /**
     * [24] A message from this device: acknowledged [81] at once, then queued for its readers, who
     * are told [83] that their queue has something.
     */
    public void sendMessage(Session session, DtoMsgMessageSend message) {
        ServerState.Account self = session.account;
        long now = state.now();
        Token to = message.toSyncId;
        byte result = OUT_DROP;
        ServerState.Account other = state.findAccount(to);
        ServerState.Chat chat = state.findChat(to);
        ServerState.Poll poll = to == null ? null : state.polls.get(to);
        if (other != null) {
            result = OUT_SERVER_ACK;
            // A user who blocked the sender does not get the message; the sender is not told.
            if (!other.hasBlocked(self.id)) {
                other.queue.add(new QueuedMessages.Unicast(message.msgType, self.id, session.deviceId, to,
                        message.fromMessageId, message.msgMeta, now, message.msgBytes, message.quoteBytes, message.facet));
                sendTo(other, DtoSigPendingMessage.create(other.id));
            }
        } else if (chat != null && chat.canPost(self.id)) {
            result = OUT_SERVER_ACK;
            postToChat(chat, self.id, session.deviceId, message.fromMessageId, message.msgType, message.msgMeta,
                    now, message.msgBytes, message.quoteBytes, message.facet);
        } else if (poll != null) {
            result = OUT_SERVER_ACK;
            poll.comments.add(new QueuedMessages.Multicast(message.msgType, self.id, session.deviceId,
                    message.fromMessageId, message.msgMeta, now, message.msgBytes, message.quoteBytes, message.facet));
            for (Session reader : new ArrayList<>(sessions)) {
                if (reader.ready && reader.pollChatSubscriptions.contains(poll.syncId)) {
                    drainMulticast(reader, poll.syncId, poll.comments, poll.comments.lastOffset - 1);
                }
            }
            rpcs.polls.changed(poll);
        }
        send(session, DtoSigAcceptAck.create(session.deviceId, message.fromMessageId, result));
    }

    /**
     * Adds a message to a chat's queue and tells every member, the sender too: its device stores
     * what it lacks (the rows of a group it created), and skips what it sent itself.
     */
    public void postToChat(ServerState.Chat chat, Token from, ContactId fromDevice, long messageId, byte type,
                           byte meta, long serverTime, byte[] body, byte[] quote, String facet) {
        chat.queue.add(new QueuedMessages.Multicast(type, from, fromDevice, messageId, meta, serverTime, body, quote, facet));
        for (Token member : chat.members) {
            sendTo(state.findAccount(member), DtoSigPendingMessage.create(chat.id));
        }
    }

    /**
     * [25] A receipt for a message this user received: it goes to the sender's queue, the state
     * turned from the reader's side (received, read) to the sender's (receipt, read); a group's
     * as a group receipt (system code 2) with the reader's id.
     */
    public void relayReceipt(ServerState.Account self, DtoReceiptSend receipt) {
        Token senderId = receipt.otherContactId != null ? receipt.otherContactId : receipt.toSingleId;
        ServerState.Account sender = state.findAccount(senderId);
        if (sender == null || sender == self) {
            return;
        }
        byte senderState;
        switch (receipt.state) {
            case 12:
            case 13:
                senderState = OUT_RECEIPT;
                break;
            case 14:
            case 15:
                senderState = OUT_READ;
                break;
            default:
                senderState = receipt.state;
        }
        DtoMsgReceipt line = new DtoMsgReceipt(receipt.toDeviceId, receipt.toMessageId, senderState, state.now());
        sender.queue.add(ProtocolConstants.isGroupToken(receipt.toSingleId)
                ? new QueuedMessages.GroupReceipt(receipt.toSingleId, line, self.id) : line);
        sendTo(sender, DtoSigPendingMessage.create(sender.id));
    }

    /**
     * [28] The user stored its queue up to the offset. A message from another user in a single
     * chat is then delivered: its sender gets the receipt (the reader's device stores such a
     * message as InReceivedAck and sends none itself; receipts [25] come for group messages only).
     */
    public void commitSingle(ServerState.Account self, long offset) {
        for (ServerState.Queued item : self.queue.after(self.queue.committed)) {
            if (item.offset > offset || !(item.message instanceof QueuedMessages.Unicast)) {
                continue;
            }
            QueuedMessages.Unicast message = (QueuedMessages.Unicast) item.message;
            ServerState.Account sender = state.findAccount(message.from);
            if (sender != null && sender != self) {
                sender.queue.add(new DtoMsgReceipt(message.fromDevice, message.messageId, OUT_RECEIPT, state.now()));
                sendTo(sender, DtoSigPendingMessage.create(sender.id));
            }
        }
        self.queue.commit(offset);
    }

    /**
     * [84] The next page of the user's own queue after the given offset.
     */
    public void drainSingle(Session session, long from) {
        List<ServerState.Queued> waiting = session.account.queue.after(from);
        List<DtoMsg> page = new ArrayList<>();
        long top = from;
        for (ServerState.Queued item : waiting) {
            if (page.size() == PAGE_SIZE) {
                break;
            }
            page.add(item.message);
            top = item.offset;
        }
        send(session, new DtoSigSingleQueueDrain(top, from, waiting.size() - page.size(), page));
    }

    /**
     * [85] The next page of a chat's (or a poll's comment) queue after the given offset.
     */
    public void drainMulticast(Session session, Token queueId, ServerState.MessageQueue queue, long from) {
        List<ServerState.Queued> waiting = queue.after(from);
        List<DtoMsg> page = new ArrayList<>();
        long top = from;
        for (ServerState.Queued item : waiting) {
            if (page.size() == PAGE_SIZE) {
                break;
            }
            page.add(item.message);
            top = item.offset;
        }
        send(session, DtoSigMulticastQueueDrain.create(queueId, top, from, waiting.size() - page.size(), page));
    }

    //endregion

    //region PUSHES

    /**
     * The contact data [75] of a user, group, channel or enterprise (a facet: its owner, plan as the
     * facet path "enterprise_PLAN" and set-up JSON) or category (a facet whose path is its category
     * tree); null for an id the server does not know.
     */
    public DtoSig contactData(Token id) {
        ServerState.Account account = state.findAccount(id);
        if (account != null) {
            Version phone = new Version(account.countryCode, account.nationalNumber);
            return DtoSigContactData.createSingle(account.id, account.updateTime, account.name, account.photoId,
                    account.status, account.objFacet, phone, account.email);
        }
        ServerState.Chat chat = state.findChat(id);
        if (chat != null) {
            return DtoSigContactData.createMulticast(chat.id, chat.updateTime, chat.name, chat.photoId, chat.status,
                    chat.objFacet, chat.createdBy, chat.created, chat.config, chat.admins.toArray(new Token[0]));
        }
        ServerState.Enterprise enterprise = state.enterprises.get(id);
        if (enterprise != null) {
            ServerState.Account owner = state.accountsByPhone.get(enterprise.ownerPhone);
            Token ownerId = owner != null ? owner.id : server.hostAccount().id;
            return DtoSigContactData.createFacet(enterprise.id, enterprise.updateTime, enterprise.name, null, null, null,
                    ownerId, enterprise.updateTime, ownerId, "enterprise_" + enterprise.plan, enterprise.setup, null);
        }
        ServerState.Category category = state.categories.get(id);
        if (category != null) {
            Token hostId = server.hostAccount().id;
            return DtoSigContactData.createFacet(category.id, category.updateTime, category.name, null, null, null,
                    hostId, category.updateTime, hostId, "category", category.json, null);
        }
        return null;
    }

    /**
     * As contactData, for a viewer: a user's photo and status are left out where the user's
     * privacy (fields 20 and 22) hides them from the viewer.
     */
    public DtoSig contactData(Token id, ServerState.Account viewer) {
        DtoSig data = contactData(id);
        ServerState.Account account = state.findAccount(id);
        if (account != null && account != viewer) {
            ((DtoSigContactData) data).photoId = shows(account, (byte) 20, viewer) ? account.photoId : null;
            ((DtoSigContactData) data).status = shows(account, (byte) 22, viewer) ? account.status : null;
        }
        return data;
    }

    /**
     * The contact data of a user, group or channel changed: its followers get it again.
     */
    public void pushContact(Token id) {
        if (contactData(id) == null) {
            return;
        }
        for (Session session : new ArrayList<>(sessions)) {
            if (session.ready && session.contactSubscriptions.contains(id)) {
                send(session, contactData(id, session.account));
            }
        }
    }

    /**
     * [74] A user's privacy changed: the devices that follow the user fetch the user again.
     */
    public void pushPrivacy(ServerState.Account account) {
        for (Session session : new ArrayList<>(sessions)) {
            if (session.ready && session.contactSubscriptions.contains(account.id)) {
                send(session, DtoSigSinglePrivacy.create(account.id, account.privacy));
            }
        }
    }

    /**
     * [77] One of the user's rosters changed; the device asks for it.
     */
    public void rosterChanged(ServerState.Account account, byte code) {
        account.roster(code).time = state.now();
        sendTo(account, DtoSigRosterUpdate.create(code, account.id));
    }

    /**
     * [77] A chat's member list changed; its members ask for it.
     */
    public void membersChanged(ServerState.Chat chat) {
        chat.membersTime = state.now();
        for (Token member : chat.members) {
            sendTo(state.findAccount(member), DtoSigRosterUpdate.create((byte) 66, chat.id));
        }
    }

    public void setOnline(Session session, boolean online) {
        if (session.online != online) {
            session.online = online;
            updatePresence(session.account);
        }
    }

    /**
     * [82] A user went on- or offline; those watching the user's presence hear it, unless the user
     * hides it from them.
     */
    public void updatePresence(ServerState.Account account) {
        boolean online = false;
        for (Session session : sessions) {
            online |= session.account == account && session.ready && session.online;
        }
        if (online == account.online) {
            return;
        }
        account.online = online;
        if (!online) {
            account.lastSeen = state.now();
        }
        for (Session session : new ArrayList<>(sessions)) {
            if (session.ready && session.onlineSubscriptions.contains(account.id)) {
                // A watcher the user hides from sees the user offline, with no last seen.
                send(session, mayWatch(account, session.account) ? presenceOf(account, session.account)
                        : DtoSigMessageReceiveOnline.create(account.id, OFFLINE, null));
            }
        }
    }

    /**
     * The last seen time goes only to a watcher the user's privacy (field 21) shows it to.
     */
    public DtoSig presenceOf(ServerState.Account account, ServerState.Account watcher) {
        boolean shown = shows(account, (byte) 21, watcher);
        return account.online ? DtoSigMessageReceiveOnline.create(account.id, ONLINE, null)
                : DtoSigMessageReceiveOnline.create(account.id, OFFLINE, account.lastSeen == 0 || !shown ? null : String.valueOf(account.lastSeen));
    }

    /**
     * Whether a privacy field of the user (everyone, my contacts, nobody) shows its value to the
     * watcher.
     */
    public static boolean shows(ServerState.Account account, byte field, ServerState.Account watcher) {
        byte level = ProtocolConstants.extractPrivacy(field, account.privacy);
        return level == 0 || level == 1 && account.roster(ServerState.CONTACTS).ids.contains(watcher.id);
    }

    public static boolean mayWatch(ServerState.Account watched, ServerState.Account watcher) {
        return !watched.roster(ServerState.BLOCKED_PRESENCE).ids.contains(watcher.id) && !watched.hasBlocked(watcher.id);
    }

    /**
     * Closes the sessions of an account, telling them why.
     */
    public void signOut(ServerState.Account account, byte reason) {
        for (Session session : new ArrayList<>(sessions)) {
            if (session.account == account) {
                sessions.remove(session);
                session.ready = false;
                refuse(session, reason);
            }
        }
        updatePresence(account);
    }

    public Set<Session> sessionsOf(ServerState.Account account) {
        Set<Session> result = new LinkedHashSet<>();
        for (Session session : sessions) {
            if (session.ready && session.account == account) {
                result.add(session);
            }
        }
        return result;
    }

    //endregion

    //region WIRE

    /**
     * EncodedBody takes its bytes from a packet; a packet whose built bytes are the frame's payload
     * hands them over as they came.
     */
    public static EncodedBody body(ByteBuffer payload) {
        byte[] bytes = new byte[payload.remaining()];
        payload.duplicate().get(bytes);
        PacketBuilder packet = new PacketBuilder();
        packet.cachedBytes = bytes;
        return new EncodedBody((byte) 0, packet);
    }

    public void sendTo(ServerState.Account account, DtoSig signal) {
        if (account == null) {
            return;
        }
        for (Session session : sessionsOf(account)) {
            send(session, signal);
        }
    }

    public void send(Session session, DtoSig signal) {
        send(session, signal.getSignal(), signal.toLine());
    }

    public void send(Session session, byte type, ProtocolMarker payload) {
        byte[] body = payload.toBytes();
        byte[] frame = new byte[body.length + 1];
        frame[0] = type;
        System.arraycopy(body, 0, frame, 1, body.length);
        if (session.socket.isOpen()) {
            session.socket.send(frame);
        }
    }

    /**
     * [70] The answer to a call: its name and progress id, the time it took, the version of the
     * result and the result itself. A result the device already holds under the same version is
     * not sent again; the device replays its copy.
     */
    public void reply(Session session, String rpc, String progressId, String cachedVersion, long started,
                      final PacketBuilder result) {
        String version = result == null ? null : versionOf(result.toBytes());
        final boolean current = version != null && version.equals(cachedVersion);
        DtoSigRpcResponse response = new DtoSigRpcResponse(rpc, progressId, version, System.currentTimeMillis() - started) {
            @Override
            public ProtocolMarker getSendLine() {
                return current ? null : result;
            }
        };
        send(session, response);
    }

    public static String versionOf(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(bytes);
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                text.append(String.format("%02x", digest[i]));
            }
            return text.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String describe(ServerState.Account account) {
        return (account.name == null ? "" : account.name + " ") + "+" + account.countryCode + " " + account.nationalNumber;
    }

    //endregion
}
