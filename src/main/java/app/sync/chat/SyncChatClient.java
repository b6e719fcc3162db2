/*
 * Keeps one websocket connection to the chat server open and turns the app's requests into typed
 * frames and the server's typed frames into handler callbacks. connect marks a connection as
 * wanted and calls doConnect, which opens a SyncWebSocketConnection; the socket reports back
 * through connectedClient, which sends the open message, and through handleDisconnect, which
 * schedules retries. Incoming frames enter at accept, are posted as tasks through the handler and
 * are routed by code in acceptMessage. Code 71 runs handleOpen, which sets ready and the session
 * token and resyncs state, and code 72 runs handleClose, which clears ready. Every outgoing
 * request checks connection and ready, builds a PacketBuilder and hands it to sendTypeLine, whose
 * posted task checks both again before writing.
 */
package app.sync.chat;

import app.sync.model.SyncConstants;
import app.ui.util.ActivityLauncher;
import app.ui.AppLogger;
import app.sync2.ResetTask;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.sync2.TaskExecutor;
import app.db.roster.RosterFilter;
import app.client.sync2.metrics.Metrics;
import app.net.io.BufferPool;
import app.sync.request.EnterprisePlansRequest;
import app.sync.request.RpcManager;
import contact.ContactId;
import contact.DataInput;
import contact.ProtocolConstants;
import contact.ProtocolMarker;
import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.endpoint.HostPort;
import app.serialization.JsonEntity;
import app.token.Token;
import app.util.Utils;

import com.lorvalix.service.notification.FbInstanceIdService;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * The public synchronized methods lock on this instance. send, sendTypeLine and accept take no
 * lock themselves and do their work in a task posted through the handler.
 */
public class SyncChatClient {

    /**
     * Set by connect and cleared by disconnect. doConnect refuses to start while it is false,
     * handleDisconnect schedules no retry, and connectedClient closes a socket that opens after it
     * was cleared.
     */
    public boolean connectRequested;
    /**
     * True from the moment doConnect starts a socket until connectedClient or handleDisconnect
     * runs. It stops a second attempt from starting alongside the first and keeps failed retries
     * from notifying the handler.
     */
    public boolean connecting;
    /**
     * True only between handleOpen and the next doConnect, disconnect or handleClose. Every
     * request method and every posted send task checks it, so nothing goes out before the server
     * has accepted the open message.
     */
    public boolean ready;
    /**
     * Lets processOnline send its frame only once. processOffline, disconnect and handleDisconnect
     * set it again so the next processOnline sends.
     */
    public boolean needsOnline = true;
    /**
     * Counts the reconnect attempts since the last successful connectedClient. Zero marks the
     * first drop, which is the only one reported to the handler, and from the fourth retry on the
     * delay grows.
     */
    public long retryCount;
    /**
     * The socket accepted by connectedClient. Older sockets are closed when a new one takes over,
     * so at most one is kept here.
     */
    public SyncWebSocketConnection connection;
    public SyncChatHandler handler;
    /**
     * Client id of the socket that finished the handshake. It stays null until handleOpen and is
     * reset to null when that socket disconnects.
     */
    public String sessionToken;

    /**
     * The handler receives decoded frames and supplies the open message, task posting, connection
     * state and the shared reset task.
     */
    public SyncChatClient(final SyncChatHandler handler) {
        this.handler = handler;
    }

    /**
     * Field order is the wire layout: target, source message id, two type bytes, header, body,
     * then the three tokens packed into one string. Reordering breaks decoding on the other end.
     */
    public static ProtocolMarker buildSendPayload(final Token toChatId, final long fromMsgId, final byte messageType, final byte markerType,
                                                  final byte[] messageHeader, final byte[] messageBody,
                                                  final Token contactId, final Token chatId, final Token attachmentId) {

        // Static and needs no connection; sendMessage frames the result as type 24.
        final PacketBuilder payload = new PacketBuilder();

        payload.appendId(toChatId);
        payload.appendLong(fromMsgId);
        payload.appendByte(messageType);
        payload.appendByte(markerType);
        payload.appendBytes(messageHeader);
        payload.appendBytes(messageBody);
        // The contact, chat and attachment tokens take up a single string field, not three id
        // fields.
        payload.appendString(ProtocolConstants.encodeTokens(contactId, chatId, attachmentId));

        return payload;
    }

    /**
     * connectRequested must be set before doConnect, because doConnect returns early while it is
     * false. The token argument is only handed on; the sessionToken field is set later, in
     * handleOpen.
     */
    public synchronized void connect(final HostPort chatHost, final String sessionToken) {

        AppLogger.isEnabled();
        AppLogger.logInfo("SyncChatClient.connect, chatHost = %s", chatHost.toString());

        this.connectRequested = true;

        this.doConnect(chatHost, sessionToken);
    }

    /**
     * True as soon as the socket is open, even before the handshake; isReady is the stricter check
     * used by the request methods.
     */
    public synchronized boolean isConnected() {
        return this.connection != null && this.connection.isOpen();
    }

    /**
     * acceptMessage calls this when code 73 arrives, so the reply goes out as a one-byte frame.
     */
    public synchronized void pong() {

        AppLogger.isEnabled();
        AppLogger.logInfo("SyncChatClient.pong");

        if (this.connection == null || !this.ready || !this.connection.isOpen()) return;

        this.send((byte) 12);
    }

    /**
     * Sends its single-byte frame and then sets needsOnline again, so the next processOnline will
     * send byte 8 once more.
     */
    public synchronized void processOffline() {

        AppLogger.isEnabled();
        AppLogger.logInfo("SyncChatClient.processOffline");

        if (this.connection == null || !this.ready || !this.connection.isOpen()) return;

        this.send((byte) 7);

        this.needsOnline = true;
    }

    /**
     * For example, after handleOpen with needsOnline true and SyncService loading, this sends byte
     * 8 and clears the flag; a second call does nothing until processOffline or a reconnect sets
     * the flag again.
     */
    public synchronized void processOnline() {

        AppLogger.isEnabled();
        AppLogger.logInfo("SyncChatClient.processOnline");

        if (this.connection == null || !this.ready || !this.needsOnline ||
                !this.connection.isOpen() || !SyncService.isLoading()) return;

        this.send((byte) 8);

        this.needsOnline = false;
    }

    /**
     * The frame is the chat id followed by the offset. With no socket, no finished handshake or a
     * null id, the request is dropped and nothing is queued for later.
     */
    public synchronized void subscribeContact(final Token chatId, final long messageOffset) {

        AppLogger.isEnabled();
        AppLogger.logInfo("SyncChatClient.subscribeContact, contactId = %s", chatId);

        if (this.connection == null || !this.ready || chatId == null) return;

        final PacketBuilder payload = new PacketBuilder();
        payload.appendId(chatId);
        payload.appendLong(messageOffset);

        this.sendTypeLine((byte) 13, payload);
    }

    /**
     * connectRequested is cleared before the socket is closed, so the handleDisconnect that the
     * close triggers schedules no retry. The connection field keeps its old value, so isConnected
     * then depends on isOpen.
     */
    public synchronized void disconnect() {

        AppLogger.isEnabled();
        AppLogger.logInfo("SyncChatClient.disconnect");

        SyncService.updateUiThreadFlag();

        this.connectRequested = false;
        this.ready = false;
        this.needsOnline = true;

        if (this.connection != null) {
            this.connection.close(true);
        }
    }

    /**
     * Sends the chat id alone as frame 17; it is dropped under the same conditions as the other
     * requests.
     */
    public synchronized void unsubscribeOnline(final Token chatId) {

        AppLogger.isEnabled();
        AppLogger.logInfo("SyncChatClient.unsubscribeOnline, chatId = %s", chatId);

        if (this.connection == null || !this.ready || chatId == null) return;

        final PacketBuilder payload = new PacketBuilder();
        payload.appendId(chatId);

        this.sendTypeLine((byte) 17, payload);
    }

    /**
     * Sends the poll id alone as frame 21.
     */
    public synchronized void unsubscribePollChat(final Token pollId) {

        AppLogger.isEnabled();
        AppLogger.logInfo("SyncChatClient.unsubscribePollChat, pollId = %s", pollId);

        if (this.connection == null || !this.ready || pollId == null) return;

        final PacketBuilder payload = new PacketBuilder();
        payload.appendId(pollId);

        this.sendTypeLine((byte) 21, payload);
    }

    /**
     * Sends the poll id alone as frame 19.
     */
    public synchronized void unsubscribePollData(final Token pollId) {

        AppLogger.isEnabled();
        AppLogger.logInfo("SyncChatClient.unsubscribePollData, pollId = %s", pollId);

        if (this.connection == null || !this.ready || pollId == null) return;

        final PacketBuilder payload = new PacketBuilder();
        payload.appendId(pollId);

        this.sendTypeLine((byte) 19, payload);
    }

    public synchronized boolean isReady() {
        return this.ready;
    }

    /**
     * The socket calls this when it closes. The handler hears about it only when no attempt is in
     * flight and no retries have happened, so a run of failed retries is reported once.
     */
    public synchronized void handleDisconnect(final SyncWebSocketConnection connectionClosed) {

        AppLogger.isEnabled();
        AppLogger.logInfo("SyncChatClient.handleDisconnect, connHash = %s", connectionClosed.hashCode());

        if (!this.connecting && this.retryCount == 0) {
            this.handler.onDisconnect();
        }

        this.connecting = false;
        this.needsOnline = true;
        // Only the current socket's close clears the token, so a replaced older socket that closes
        // late cannot wipe the token of its successor.
        if (connectionClosed == this.connection) {
            this.sessionToken = null;
        }

        if (!this.connectRequested) return;

        // For example, failures 1 to 3 wait 1000 ms before the next try, and from failure 4 until
        // a connection succeeds each retry waits 3000 ms.
        this.retryCount++;
        int retryInterval = 1000;

        if (this.retryCount > 3) retryInterval = 3000;


        SyncService.postDelayed("SyncChatClient.handleDisconnect", (new Runnable() {
            @Override
            public void run() {
                // The retry reuses the closed socket's endpoint and client id. doConnect checks
                // connectRequested again when it runs, so a disconnect during the delay cancels
                // the retry.
                doConnect(connectionClosed.endpoint, connectionClosed.clientId);
            }
        }), retryInterval);
    }

    /**
     * Sends the contact id alone as frame 15.
     */
    public synchronized void unsubscribeContact(final Token contactId) {

        AppLogger.isEnabled();
        AppLogger.logInfo("SyncChatClient.unsubscribeContact, contactId = %s", contactId);

        if (this.connection == null || !this.ready || contactId == null) return;

        final PacketBuilder payload = new PacketBuilder();
        payload.appendId(contactId);

        this.sendTypeLine((byte) 15, payload);
    }

    /**
     * The frame is the poll id followed by the last update time, sent as type 20.
     */
    public synchronized void subscribePollChat(final Token pollId, final long lastUpdate) {

        AppLogger.isEnabled();
        AppLogger.logInfo("SyncChatClient.subscribePollChat, pollId = %s", pollId);

        if (this.connection == null || !this.ready || pollId == null) return;

        final PacketBuilder payload = new PacketBuilder();
        payload.appendId(pollId);
        payload.appendLong(lastUpdate);

        this.sendTypeLine((byte) 20, payload);
    }

    /**
     * The socket calls this once it is open. The previous socket is closed first so only one stays
     * live, and a socket that opens after disconnect is discarded.
     */
    public synchronized void connectedClient(SyncWebSocketConnection newConnection) {

        AppLogger.isEnabled();
        AppLogger.logInfo("SyncChatClient.connectedClient, newConnHash = %s", newConnection.hashCode());

        this.connecting = false;
        if (this.connection != null) {
            this.connection.close(false);
        }

        if (!this.connectRequested) {
            newConnection.close(false);
            return;
        }

        this.connection = newConnection;

        // Resetting the count means the next drop is reported to the handler again and the retry
        // delay goes back to 1000 ms.
        this.retryCount = 0;

        final JsonEntity payloadEntity = this.handler.buildOpenMessage();
        // Written straight to the socket, not through sendTypeLine: ready is still false here and
        // would make the posted task drop the frame. ready becomes true only when the server
        // answers with code 71.
        this.connection.sendFrame((byte) 11, payloadEntity.toLine());
    }

    /**
     * Sends a marker that is already encoded as frame 25.
     */
    public synchronized void sendMarker(final ProtocolMarker sendMarker) {
        if (this.connection == null || !this.ready || sendMarker == null) return;

        this.sendTypeLine((byte) 25, sendMarker);
    }

    /**
     * The checks run in a fixed order: missing token, attempt already running, connection not
     * wanted, server backoff, and the same socket already connecting. Only when all of them pass
     * is a new socket started.
     */
    public final synchronized void doConnect(final HostPort chatHost, final String sessionToken) {

        AppLogger.isEnabled();
        AppLogger.logInfo("SyncChatClient.doConnect, chatHost = %s", chatHost.toString());

        SyncService.updateUiThreadFlag();

        // Returning while connecting is true stops overlapping attempts, and the connectedClient
        // or handleDisconnect of the running attempt clears it.
        if (sessionToken == null || this.connecting || !this.connectRequested) return;

        final long backoffUntil = ActivityLauncher.getPrefStore().getLongOrZero("PrefBackoffTime");

        // While a server-requested backoff is active, only schedule a later reconnect
        if (backoffUntil != 0 && backoffUntil > System.currentTimeMillis()) {
            // PrefBackoffTime holds an absolute time in milliseconds. For example, if it is 20000
            // ms in the future, the reconnect is scheduled 20300 ms from now, 300 ms after the
            // backoff ends.
            SyncCentral.connectNetwork(ActivityLauncher.getPrefStore().getLongOrZero("PrefBackoffTime") + 300L - System.currentTimeMillis());
            return;
        }

        // A current socket that is still connecting to the same host with the same token is left
        // alone and not replaced.
        if (this.connection != null && BufferPool.equal(sessionToken, this.connection.clientId)
                && Utils.equalsSafe(chatHost, connection.endpoint) && this.connection.isConnecting()) return;

        if (this.connection != null) {
            this.connection.close(false);
        }

        // Both flags are set before connect() so that another caller returns early and no request
        // goes out on the new socket before its handshake. The new socket is not stored in
        // connection; it becomes current only in connectedClient.
        this.connecting = true;
        this.ready = false;

        final SyncWebSocketConnection connection = new SyncWebSocketConnection(chatHost, sessionToken, this);
        connection.connect();
    }

    /**
     * Runs inside the task that accept posts and holds this lock while the handler callbacks run.
     * Each case wraps the buffer in a new ByteReader, and codes not listed are ignored.
     */
    public final synchronized void acceptMessage(final byte code, final ByteBuffer buffer) {

        AppLogger.isEnabled();
        AppLogger.logInfo("SyncChatClient._accept, receiveType = %s", ProtocolConstants.rpcTypeName(code));

        Metrics.networkMetric(code);

        switch (code) {
            case 101:
                this.handler.onHello(new ByteReader(buffer));
                break;
            case 102:
                this.handler.handleIncoming(new ByteReader(buffer));
                break;
            case 104:
                this.handler.onRefresh(new ByteReader(buffer));
                break;
            case 106:
                this.handler.onReceipt(new ByteReader(buffer));
                break;
            case 70:
                this.handler.onChatAdded(new ByteReader(buffer));
                break;
            case 71:
                this.handleOpen(new ByteReader(buffer));
                break;
            case 72:
                this.handleClose(new ByteReader(buffer));
                break;
            case 73:
                this.pong();
                break;
            case 74:
                this.handler.onChatUpdated(new ByteReader(buffer));
                break;
            case 75:
                this.handler.onRevoke(false, new ByteReader(buffer));
                break;
            case 76:
                this.handler.onRevoke(true, new ByteReader(buffer));
                break;
            case 77:
                this.handler.onPrivacyCheck(new ByteReader(buffer));
                break;
            case 78:
                this.handler.onEnterpriseContact(new ByteReader(buffer));
                break;
            case 80:
                this.handler.onSubscribeResponse(new ByteReader(buffer));
                break;
            // Fields are read in wire order: contact id, time, then one type byte.
            case 81: {
                final ByteReader payload = new ByteReader(buffer);

                final ContactId contactId = payload.readMessage();
                final long messageTime = payload.readLong();
                final byte messageType = payload.readByte();

                this.handler.applySetting(contactId, messageTime, messageType);
                break;
            }
            // Fields are read in wire order: chat id, type byte, then the body string.
            case 82: {
                final ByteReader payload = new ByteReader(buffer);

                final Token chatId = payload.readId();
                final byte messageType = payload.readByte();
                final String messageBody = payload.readString();

                this.handler.applyReceiptAction(chatId, messageType, messageBody);
                break;
            }
            case 83:
                this.handler.onMessageRemoved(new ByteReader(buffer));
                break;
            // The count is passed on only as a nonzero flag, and the reader goes with it so the
            // handler can decode the rest of the frame.
            case 84: {
                final ByteReader payload = new ByteReader(buffer);

                final long chatId = payload.readLong();
                final long messageCount = payload.readLong();

                this.handler.drainMessages(chatId, messageCount > 0, payload);

                break;
            }
            // Same shape as code 84 but with a token id and a last-update time ahead of the count.
            case 85: {
                final ByteReader payload = new ByteReader(buffer);

                final Token chatId = payload.readId();
                final long lastUpdate = payload.readLong();
                final long messageCount = payload.readLong();

                this.handler.syncMessages(chatId, lastUpdate, messageCount > 0, payload);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Takes no lock and does no decoding here; it only posts acceptMessage through the handler.
     * isCallType decides the flag passed with the task.
     */
    public void accept(final byte code, final ByteBuffer buffer) {

        final String messageType = ProtocolConstants.rpcTypeName(code);

        AppLogger.isEnabled();
        AppLogger.logInfo("SyncChatClient.accept, receiveType = %s", messageType);

        final boolean mustRunNow = SyncConstants.isCallType(code);

        this.handler.postTask("SyncChatClient.accept sig = " + messageType, new Runnable() {
            @Override
            public void run() {
                // The error is logged instead of thrown out of the posted task, so one bad frame
                // does not stop the others.
                try {
                    acceptMessage(code, buffer);
                } catch (Exception e) {
                    AppLogger.logError(e, "Exception while accept(" + messageType + ")");
                }
            }
        }, mustRunNow);
    }

    /**
     * Sends the chat id alone as frame 16. handleOpen calls this through SyncChatHandler for each
     * recent chat after a reconnect.
     */
    public synchronized void subscribeOnline(final Token chatId) {

        AppLogger.isEnabled();
        AppLogger.logInfo("SyncChatClient.subscribeOnline, chatId = %s", chatId);

        if (this.connection == null || !this.ready || chatId == null) return;

        final PacketBuilder payload = new PacketBuilder();
        payload.appendId(chatId);

        this.sendTypeLine((byte) 16, payload);
    }

    /**
     * Sends the offset alone as frame 26.
     */
    public synchronized void drainSingleMessageQueue(final long messageOffset) {

        AppLogger.isEnabled();
        AppLogger.logInfo("SyncCentral.drainSingleMessageQueue, messageOffset = %s", messageOffset);

        if (this.connection == null || !this.ready) return;

        final PacketBuilder payload = new PacketBuilder();
        payload.appendLong(messageOffset);

        this.sendTypeLine((byte) 26, payload);
    }

    /**
     * The frame is the id followed by the offset, sent as type 27.
     */
    public synchronized void drainMulticastQueue(final Token contactId, final long lastUpdate) {

        AppLogger.isEnabled();
        AppLogger.logInfo("SyncCentral.drainMulticastQueue, chatId = %s, currentOffset = %s", contactId, lastUpdate);

        if (this.connection == null || !this.ready || contactId == null) return;

        final PacketBuilder payload = new PacketBuilder();
        payload.appendId(contactId);
        payload.appendLong(lastUpdate);

        this.sendTypeLine((byte) 27, payload);
    }

    /**
     * Returns the session token the request went out under, or null when nothing was queued. The
     * token is read under the same lock that queues the frame, so it matches the socket that was
     * ready at that moment.
     */
    public synchronized String sendRequest(final ProtocolMarker marker) {
        if (this.connection == null || this.sessionToken == null || !this.ready || marker == null) return null;

        this.sendTypeLine((byte) 10, marker);
        return this.sessionToken;
    }

    /**
     * Runs from acceptMessage for code 72 while holding its lock. ready is cleared first, so
     * frames queued from now on are dropped by their posted tasks.
     */
    public final void handleClose(final DataInput payload) {

        this.ready = false;

        final byte reason = ((ByteReader) payload).readByte();
        this.handler.connectionState.setConnected(false);

        // The reason byte picks the cleanup. Reasons 6 and 7 schedule a reconnect and return
        // before the reset task. Every other value, including ones not listed, reaches the reset
        // below.
        if (reason == 5) {
            // The server refuses this version; the screens ask the user to upgrade.
            SyncService.INSTANCE.upgradeMarker.upgraded = true;
            SyncService.INSTANCE.presenceManager.resetPresence();
        } else if (reason == 4) {
            ActivityLauncher.getPrefStore().clearEncryptionKey();
            SyncService.INSTANCE.presenceManager.resetPresence();
        } else if (reason == 6) {
            SyncService.INSTANCE.presenceManager.resetPresence();
            SyncCentral.connectNetwork(SyncConstants.RECONNECT_DELAY);
            return;
        } else if (reason == 2 || reason == 3) {
            ActivityLauncher.getPrefStore().clearEncryptionKey();
            SyncService.INSTANCE.presenceManager.resetPresence();
        } else if (reason == 7) {
            SyncService.INSTANCE.presenceManager.resetPresence();
            SyncCentral.connectNetwork(0L);
            return;
        } else if (reason == 8) {
            SyncService.INSTANCE.presenceManager.resetPresence();
            // Exponential backoff in seconds, capped by the maximum backoff
            final long maxBackoff = SyncConstants.MAX_BACKOFF_SECONDS;
            final int backoffCounter = ActivityLauncher.getPrefStore().getInt2("PrefBackoffCounter");
            // For example, counter 0 gives 10 s, 1 gives 20 s and 3 gives 80 s, each capped at
            // MAX_BACKOFF_SECONDS. The end time is stored for doConnect to honour, and the counter
            // grows until handleOpen resets both.
            final long backoff = (long) Math.pow(2.0, backoffCounter) * 10L;
            final long backoffSeconds = backoff <= maxBackoff ? backoff : maxBackoff;
            final long backoffUntil = TimeUnit.SECONDS.toMillis(backoffSeconds) + System.currentTimeMillis();
            ActivityLauncher.getPrefStore().setBackoffTime(backoffUntil);
            ActivityLauncher.getPrefStore().setBackoffCounter(backoffCounter + 1);
            SyncCentral.connectNetwork(backoffUntil + 300L - System.currentTimeMillis());
        }

        // The handler's resetTask instance is shared, so its reason is overwritten on each close.
        // When shouldReset holds, a fresh ResetTask(true) is posted first and then the shared
        // task, both at high priority; otherwise only the shared task runs, through TaskExecutor.
        final SyncChatHandler.ResetTask resetTask = this.handler.resetTask;
        resetTask.reason = reason;
        if (SyncConstants.shouldReset(reason)) {
            SyncService.postHigh("SyncCentral.reset", new ResetTask(true));
            SyncService.postHigh("SyncCentral.reset", resetTask);
        } else {
            TaskExecutor.execute("onUnauthorized", resetTask, TaskExecutor.Priority.HIGH);
        }
    }

    /**
     * Sends the contact id alone as frame 14.
     */
    public synchronized void getSingleSnap(final Token contactId) {

        AppLogger.isEnabled();
        AppLogger.logInfo("SyncChatClient.getSingleSnap, contactId = %s", contactId);

        if (this.connection == null || !this.ready || contactId == null) return;

        final PacketBuilder payload = new PacketBuilder();
        payload.appendId(contactId);

        this.sendTypeLine((byte) 14, payload);
    }

    /**
     * The frame is the poll id, a constant zero long, then the four times in parameter order, sent
     * as type 18.
     */
    public synchronized void subscribePollData(final Token pollId, final long lastUpdateTime, final long lastSeenUpdate,
                                               final long lastManagerAction, final long lastMineAction) {

        AppLogger.isEnabled();
        AppLogger.logInfo("SyncChatClient.subscribePollData, pollId = %s", pollId);


        if (this.connection == null || !this.ready || pollId == null) return;

        final PacketBuilder payload = new PacketBuilder();

        payload.appendId(pollId);
        payload.appendLong(0);

        payload.appendLong(lastUpdateTime);
        payload.appendLong(lastSeenUpdate);
        payload.appendLong(lastManagerAction);
        payload.appendLong(lastMineAction);

        this.sendTypeLine((byte) 18, payload);
    }

    /**
     * Field order is the details byte, chat id, then row offset.
     */
    public synchronized void getRoster(final byte details, final Token chatId, final long rowOffset) {

        AppLogger.isEnabled();
        AppLogger.logInfo("SyncChatClient.getRoster, rosterCode = %s, contactId = %s",
                ProtocolConstants.messageTypeName(details), chatId);

        if (this.connection == null || !this.ready || chatId == null) return;

        final PacketBuilder payload = new PacketBuilder();
        payload.appendByte(details);
        payload.appendId(chatId);
        payload.appendLong(rowOffset);

        this.sendTypeLine((byte) 22, payload);
    }

    /**
     * Field order is the code byte, chat id, then topic string.
     */
    public synchronized void sendOnlineMessage(final byte onlineCode, final Token chatId, final String topic) {

        AppLogger.isEnabled();
        AppLogger.logInfo("SyncChatClient.sendOnlineMessage, onlineCode = %s, chatId = %s",
                ProtocolConstants.messageTypeName(onlineCode), chatId);

        if (this.connection == null || !this.ready || chatId == null) return;

        final PacketBuilder payload = new PacketBuilder();
        payload.appendByte(onlineCode);
        payload.appendId(chatId);
        payload.appendString(topic);

        this.sendTypeLine((byte) 23, payload);
    }

    /**
     * Only toChatId is checked for null; the other three tokens go to encodeTokens as they are.
     */
    public synchronized void sendMessage(final Token toChatId, final long fromMsgId, final byte messageType, final byte markerType,
                                         final byte[] messageHeader, final byte[] messageBody,
                                         final Token contactId, final Token chatId, final Token attachmentId) {

        AppLogger.isEnabled();
        AppLogger.logInfo("SyncChatClient.sendMessage, toContactId = %s, fromMessageId = %s, messageType = %s",
                toChatId, fromMsgId, ProtocolConstants.messageTypeName(messageType));

        if (this.connection == null || !this.ready || toChatId == null) return;

        this.sendTypeLine((byte) 24, buildSendPayload(toChatId, fromMsgId, messageType, markerType,
                messageHeader, messageBody, contactId, chatId, attachmentId));
    }

    /**
     * Uses the same type 24 as sendMessage, for a payload that is already built, for example by
     * buildSendPayload.
     */
    public synchronized void sendEncodedMessage(final ProtocolMarker marker) {
        if (this.connection == null || !this.ready) return;

        this.sendTypeLine((byte) 24, marker);
    }

    /**
     * Sends the offset alone as frame 28.
     */
    public synchronized void commitSingleQueueOffset(final long messageOffset) {

        AppLogger.isEnabled();
        AppLogger.logInfo("SyncCentral.commitSingleQueueOffset, messageOffset = %s", messageOffset);

        if (this.connection == null || !this.ready) return;

        final PacketBuilder payload = new PacketBuilder();
        payload.appendLong(messageOffset);

        this.sendTypeLine((byte) 28, payload);
    }

    public synchronized void commitMulticastQueueOffset(final Token groupId, final long groupOffset) {

        AppLogger.isEnabled();
        AppLogger.logInfo("SyncCentral.commitSingleQueueOffset, groupId = %s, groupOffset = %s", groupId, groupOffset);

        if (this.connection == null || !this.ready || groupId == null) return;

        final PacketBuilder payload = new PacketBuilder();
        // appendIds writes a one-element id array; the part linked below adds a one-element offset
        // array after it.
        payload.appendIds(new Token[]{groupId});

        final long[] ids = {groupOffset};
        // Append the offsets as a separate node of the builder's chain
        final PacketBuilder.LongArrayPart offsetsNode = new PacketBuilder.LongArrayPart(ids);
        // Clearing the cached bytes makes the next toBytes() include the part just linked; tail is
        // moved so the chain ends at the offsets.
        payload.cachedBytes = null;
        payload.tail.next = offsetsNode;
        payload.tail = offsetsNode;

        this.sendTypeLine((byte) 29, payload);
    }

    /**
     * Posts the write instead of doing it here. The task reads connection and ready again when it
     * runs, so a frame queued before a disconnect or a close is dropped, not sent on a socket that
     * is no longer ready.
     */
    public final void send(final byte payloadType) {

        AppLogger.isEnabled();
        AppLogger.logInfo("SyncChatClient.send, payloadType = %s", ProtocolConstants.messageTypeName(payloadType));

        this.handler.postTask("SyncChatClient.send payloadType = " + payloadType, new Runnable() {
            @Override
            public void run() {
                final SyncWebSocketConnection localConn = connection;
                if (localConn != null && ready) {
                    localConn.sendByte(payloadType);
                }
            }
        }, true);
    }

    /**
     * Same deferral as send. The payload object is kept, not copied, and is written only when the
     * task runs, so callers must not change it afterwards.
     */
    public final void sendTypeLine(final byte payloadType, final ProtocolMarker encodedPayload) {

        AppLogger.isEnabled();
        AppLogger.logInfo("SyncChatClient.send, payloadType = %s", ProtocolConstants.messageTypeName(payloadType));

        this.handler.postTask("SyncChatClient.send line payloadType = " + payloadType, new Runnable() {
            @Override
            public void run() {
                final SyncWebSocketConnection localConn = connection;
                if (localConn != null && ready) {
                    localConn.sendFrame(payloadType, encodedPayload);
                }
            }
        }, true);
    }

    /**
     * Runs from acceptMessage for code 71 while holding its lock, once the server accepts the open
     * message. ready and the token are set first so that the requests made by the resync steps
     * below pass the ready checks.
     */
    public final void handleOpen(final DataInput payload) {

        this.ready = true;
        // RPCs sent from now on carry this socket's session token; processPending drops calls
        // made under an earlier one.
        this.sessionToken = this.connection.clientId;

        // The one boolean in the open frame becomes the upgrade marker, so a later open can also
        // clear a mark set by close reason 5.
        final boolean serverFlag = ((ByteReader) payload).readBoolean();
        this.handler.connectionState.reset();
        this.handler.connectionState.setConnected(true);

        final SyncService service = SyncService.INSTANCE;
        service.upgradeMarker.upgraded = serverFlag;
        service.loadTracker.broadcastLaunchMainActivity();

        SyncCentral.clearPending();
        SyncCentral.flushOutbox();
        SyncCentral.syncContacts();
        SyncCentral.syncGroups();

        // One request id covers the offset commits for every user in set 65.
        final long commitRequestId = RpcManager.allocateId();
        final Token[] activeIds = ((RosterFilter) ActivityLauncher.getSet((byte) 65)).getUsers();
        for (Token id : activeIds) {
            ActivityLauncher.commitOffset(commitRequestId, id);
        }

        this.handler.connectionState.setConnected(true);

        SyncChatHandler.requestSync((byte) 63);
        SyncChatHandler.requestSync((byte) 61);
        SyncChatHandler.requestSync((byte) 62);
        SyncChatHandler.requestSync((byte) 65);
        SyncChatHandler.requestSync((byte) 106);

        final SyncService currentService = SyncService.INSTANCE;
        currentService.loadTracker.broadcastSinglesRefresh();

        // Multicast tokens get a chat sync of their own, and ids with no local contact are
        // requested from the server.
        for (Token id : ((RosterFilter) ActivityLauncher.getSet((byte) 65)).getUsers()) {
            if (ProtocolConstants.isMulticastToken(id)) {
                SyncChatHandler.requestChatSync((byte) 66, id);
            }
            if (currentService.contacts.findContact(id) == null) {
                this.handler.connectionState.requestChat(id);
            }
        }

        // Re-subscribe the chat that is currently open on screen
        final Token openChatId = SyncService.INSTANCE.recentChatCentral.selectedChatId;
        if (openChatId != null) {
            if (openChatId.isTypeZero()) {
                // Users in the contacts roster are not re-subscribed here, even when their chat is
                // open on screen.
                if (!SyncService.INSTANCE.rosterSingleSingle.isSingleBlocked(openChatId)) {
                    SyncChatHandler.subscribeOnline(openChatId);
                    SyncChatHandler.subscribeChat(openChatId);
                }
            } else if (openChatId.isTypeFourOrFive()) {
                SyncChatHandler.subscribeOnline(openChatId);
                SyncChatHandler.subscribePoll(openChatId);
            }
        }

        // Online subscriptions are sent again for the sorted recent chats of the active
        // enterprise, since the new server session starts with none.
        for (Token id : SyncService.INSTANCE.recentChatCentral.getSortedChats(ActivityLauncher.getPrefStore().getActiveEnterprise())) {
            SyncChatHandler.subscribeOnline(id);
        }

        ActivityLauncher.refreshSettings();

        if (FbInstanceIdService.needsTokenUpload()) {
            ActivityLauncher.submitPollAction(RpcManager.allocateId());
        }

        // The preference flag is cleared after sending, so the report goes out once and not on
        // every reconnect.
        if (ActivityLauncher.getPrefStore().isDebugReportSent()) {
            SyncCentral.sendDebugReport();
            ActivityLauncher.getPrefStore().putBoolean2("PrefSendDebugReport", false);
        }

        // A successful open clears the backoff, so doConnect stops waiting and the next reason-8
        // close starts again at 10 s.
        ActivityLauncher.getPrefStore().setBackoffTime(0L);
        ActivityLauncher.getPrefStore().setBackoffCounter(0);

        // processOnline also checks needsOnline and ready, which handleOpen has just set, so byte
        // 8 is sent here only if it has not been sent since the last reset of the flag.
        if (SyncService.isLoading()) {
            this.processOnline();
        }

        final long plansRequestId = RpcManager.allocateId();
        new EnterprisePlansRequest(plansRequestId).send();

        SyncCentral.defaultPreferencesCheck();

        SyncService.INSTANCE.locationManager.refreshLocation();
    }
}
