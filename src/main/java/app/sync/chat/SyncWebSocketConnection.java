/*
 * Wraps a WebSocket client for one connection attempt to the chat server. The constructor picks ws
 * or wss from the endpoint and installs the TLS socket factory for secure ones. Outgoing frames
 * are a type byte put in front of a payload's bytes, and incoming binary messages are split back
 * into that byte and the rest before going to the owning SyncChatClient. Open, close and error
 * callbacks all go to that client, and the shared closeReported flag makes handleDisconnect run at
 * most once per socket, from the task executor rather than inside the library's callback.
 */
package app.sync.chat;

import app.endpoint.HostPort;
import app.net.io.TlsSocketFactory;
import app.sync2.TaskExecutor;
import app.ui.AppLogger;
import contact.ProtocolMarker;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One socket to the chat server. Each binary message is one frame: a type byte followed by the
 * frame's payload. The session token travels in the "ClientId" header of the opening handshake.
 * A socket is used for one attempt only; SyncChatClient builds a new one for every reconnect.
 */
public class SyncWebSocketConnection extends WebSocketClient {

    public final HostPort endpoint;
    public final String clientId;
    public final SyncChatClient client;

    /**
     * Set once the client has been told about the close, or told not to be, so that an error
     * followed by a close reports a single disconnect.
     */
    public final AtomicBoolean closeReported = new AtomicBoolean();

    public SyncWebSocketConnection(HostPort endpoint, String clientId, SyncChatClient client) {
        super(URI.create((endpoint.isSecure() ? "wss" : "ws") + "://" + endpoint.host + ":" + endpoint.port + "/"),
                Collections.singletonMap("ClientId", clientId));
        this.endpoint = endpoint;
        this.clientId = clientId;
        this.client = client;
        // If the TLS factory cannot be had, the error is only logged and construction still
        // succeeds, leaving the socket with the library's default factory.
        if (endpoint.isSecure()) {
            try {
                setSocketFactory(TlsSocketFactory.getInstance());
            } catch (Exception e) {
                AppLogger.logError(e, "SyncWebSocketConnection, endpoint = %s", endpoint);
            }
        }
    }

    /**
     * True while the socket is being opened or is open, until it closes. SyncChatClient.doConnect
     * asks it of its adopted (open) socket: a connect for the same session and host then keeps it
     * rather than replacing it (each screen start asks to connect).
     */
    public boolean isConnecting() {
        ReadyState state = getReadyState();
        // Once closeReported is set, by an error, a close or close(false), the socket stops
        // counting as connecting even while getReadyState still reads OPEN.
        return (state == ReadyState.NOT_YET_CONNECTED || state == ReadyState.OPEN) && !this.closeReported.get();
    }

    /**
     * With notifyClient false the client hears nothing of this close: it is used for sockets the
     * client has already replaced or never adopted.
     */
    public void close(boolean notifyClient) {
        // The flag is set before close() so that the onClose that follows finds it already true,
        // and reportClose skips handleDisconnect.
        if (!notifyClient) {
            this.closeReported.set(true);
        }
        close();
    }

    public void sendFrame(byte type, ProtocolMarker payload) {
        byte[] body = payload.toBytes();
        // Byte 0 holds the type and the payload starts at index 1, so a 3-byte payload gives a
        // 4-byte frame.
        byte[] frame = new byte[body.length + 1];
        frame[0] = type;
        System.arraycopy(body, 0, frame, 1, body.length);
        sendBytes(frame);
    }

    public void sendByte(byte type) {
        // A frame with no payload is just the type byte, one byte long.
        sendBytes(new byte[]{type});
    }

    private void sendBytes(byte[] frame) {
        try {
            // Both senders build at least one byte, so frame[0] in the log line always exists.
            send(frame);
        } catch (Exception e) {
            // A socket closing under the sender; the close callback reports the disconnect.
            AppLogger.logError(e, "SyncWebSocketConnection.send, type = %s", frame[0]);
        }
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        // The client is handed this socket as soon as the handshake completes; the handshake
        // itself is not looked at.
        this.client.connectedClient(this);
    }

    @Override
    public void onMessage(ByteBuffer bytes) {
        // An empty binary message has no type byte and is dropped without reaching the client.
        if (!bytes.hasRemaining()) {
            return;
        }
        byte type = bytes.get();
        // slice() starts at the byte after the type, so the client's buffer has the first payload
        // byte at position 0, whatever the original buffer's position was.
        this.client.accept(type, bytes.slice());
    }

    @Override
    public void onMessage(String message) {
        // The Android client speaks the binary form only.
        AppLogger.logInfo("SyncWebSocketConnection.onMessage, ignored text frame of %s chars", message.length());
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        AppLogger.logInfo("SyncWebSocketConnection.onClose, code = %s, reason = %s, remote = %s", code, reason, remote);
        reportClose();
    }

    @Override
    public void onError(Exception ex) {
        AppLogger.logError(ex, "SyncWebSocketConnection.onError, endpoint = %s", this.endpoint);
        // An error may be followed by onClose; both go through reportClose, and only the first of
        // them gets past the compareAndSet.
        reportClose();
    }

    private void reportClose() {
        // The check and the set happen as one atomic step, so an onError and an onClose racing on
        // different threads cannot both queue a disconnect.
        if (this.closeReported.compareAndSet(false, true)) {
            // The library reports a close holding this socket's lock, while SyncChatClient closes
            // sockets holding its own: the client hears of it on the service thread instead.
            final SyncWebSocketConnection closed = this;
            // The disconnect runs later at HIGH priority; it passes this socket so
            // handleDisconnect learns which connection ended.
            TaskExecutor.execute("SyncWebSocketConnection.reportClose", new Runnable() {
                @Override
                public void run() {
                    client.handleDisconnect(closed);
                }
            }, TaskExecutor.Priority.HIGH);
        }
    }
}
