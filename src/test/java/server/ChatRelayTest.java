/*
 * Runs the app's chat client against a local server that is started fresh for each test, usually
 * with two registered users. One is the app's own user, signed in through the app's own client;
 * the other gets a client built by signInAs with that user's ids. Each test registers the second
 * user first and captures its device id, because the next registration makes the app's ids the
 * other user's. Sends run on the service thread through ServerHarness.onService, results are
 * polled with ServerHarness.await, and the server's state is read under its lock; both clients
 * sign out before the server stops.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.endpoint.Endpoints;
import app.http.ResponseStatus;
import app.presence.state.TypingTracker;
import app.sync.chat.SyncChatClient;
import app.sync.chat.SyncChatHandler;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import contact.ContactId;

import com.weltatix.dto.msg.DtoMsgOpen;
import com.weltatix.dto.sig.messages.DtoMsgReceipt;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ChatRelayTest {

    private LoopbackServer server;

    @Before
    public void startServer() throws Exception {
        server = ServerHarness.start();
    }

    @After
    public void stopServer() throws Exception {
        ServerHarness.stop(server);
    }

    @Test
    public void messageFromOneClientIsDrainedByTheOther() throws Exception {
        // Bob registers first; his client opens its session under his ids.
        final Token bob = ServerHarness.register(server, 44, 7700900001L);
        // Read now: the next registration replaces the app's ids, so until then they are still
        // this first user's.
        final ContactId bobDevice = ActivityLauncher.getDeviceId();
        Token alice = ServerHarness.register(server, 44, 7700900002L);
        // Signs in the app's own user, who after the second registration is alice.
        SyncChatClient aliceClient = ServerHarness.signIn();
        SyncChatClient bobClient = signInAs(bob, bobDevice);

        ServerHarness.onService(() -> {
            // The second argument is the message id that later receipts name (7 here, and 7 and 9
            // in the receipt test).
            bobClient.sendMessage(alice, 7L, (byte) 32, (byte) 0, "hello".getBytes(StandardCharsets.UTF_8), null,
                    null, null, null);
            return null;
        });

        // Alice's client hears [83], drains its queue [84], stores the message and commits it.
        ServerHarness.await(() -> Long.valueOf(1L).equals(SyncChatHandler.queueOffsets.get(alice)));
        // A commit count of 1 on alice's server-side queue shows that her client acknowledged what
        // it drained; the state is read under its lock because server threads change it.
        ServerHarness.await(() -> {
            synchronized (server.state) {
                return server.state.findAccount(alice).queue.committed == 1L;
            }
        });
        // The committed item has left the queue, not just been counted.
        assertTrue(server.state.findAccount(alice).queue.items.isEmpty());
        ServerHarness.signOut(bobClient);
        ServerHarness.signOut(aliceClient);
    }

    @Test
    public void drainedMessagesAreAcknowledgedToTheirSender() throws Exception {
        Token bob = ServerHarness.register(server, 44, 7700900003L);
        ContactId bobDevice = ActivityLauncher.getDeviceId();
        Token alice = ServerHarness.register(server, 44, 7700900004L);
        SyncChatClient aliceClient = ServerHarness.signIn();
        SyncChatClient bobClient = signInAs(bob, bobDevice);
        // Alice makes a group with Bob as the creator screen returns it (request 1017).
        Intent created = new Intent().putExtra("Name", "Hikers");
        // Bob is the one member given to the group, encoded under the Singles extra.
        ActivityLauncher.putEncodedUsersExtra(created, "Singles", new Token[]{bob});
        SyncCentral.createChatFromIntent(created, false);
        ServerHarness.await(() -> {
            synchronized (server.state) {
                return !server.state.chats.isEmpty();
            }
        });
        // The server was made for this test, so the first chat it holds is the group just created.
        Token group = server.state.chats.keySet().iterator().next();

        ServerHarness.onService(() -> {
            bobClient.sendMessage(alice, 7L, (byte) 32, (byte) 0, "hi".getBytes(StandardCharsets.UTF_8), null, null, null, null);
            // Addressed to the group token rather than to alice, so it reaches her as a group
            // message.
            bobClient.sendMessage(group, 9L, (byte) 32, (byte) 0, "all".getBytes(StandardCharsets.UTF_8), null, null, null, null);
            return null;
        });

        // Alice's device drains both; her commit acknowledges the single message, her receipt [25]
        // the group message (stored as InReceived until it is sent).
        ServerHarness.await(() -> receiptsFor(bob).contains(7L) && receiptsFor(bob).contains(9L));
        ServerHarness.signOut(bobClient);
        ServerHarness.signOut(aliceClient);
    }

    @Test
    public void typingOfTheOtherUserShowsInTheSingleChat() throws Exception {
        Token bob = ServerHarness.register(server, 44, 7700900005L);
        ContactId bobDevice = ActivityLauncher.getDeviceId();
        Token alice = ServerHarness.register(server, 44, 7700900006L);
        SyncChatClient aliceClient = ServerHarness.signIn();
        SyncChatClient bobClient = signInAs(bob, bobDevice);

        ServerHarness.onService(() -> {
            // Sent from bob's client to alice with no chat given; the test then looks for bob
            // among the typers that are kept without a chat.
            bobClient.sendOnlineMessage((byte) 27, alice, null);
            return null;
        });

        // The chat with Bob reads its typing line (for 1.2 s) from the typers kept without a chat.
        TypingTracker typing = SyncService.INSTANCE.presenceManager.typingTracker;
        ServerHarness.await(() -> {
            // Locks the tracker itself while reading the map that the service thread fills.
            synchronized (typing) {
                return typing.globalTyping.typingTimes.containsKey(bob);
            }
        });
        ServerHarness.signOut(bobClient);
        ServerHarness.signOut(aliceClient);
    }

    @Test
    public void messagesSentDuringADropAreDrainedAfterTheReconnect() throws Exception {
        Token bob = ServerHarness.register(server, 44, 7700900007L);
        ContactId bobDevice = ActivityLauncher.getDeviceId();
        Token alice = ServerHarness.register(server, 44, 7700900008L);
        SyncChatClient aliceClient = ServerHarness.signIn();
        SyncChatClient bobClient = signInAs(bob, bobDevice);
        // Closing alice's sockets from the server side drops her connection while bob's stays
        // open; the session list is walked under the state lock.
        synchronized (server.state) {
            for (ChatServer.Session session : server.chat.sessions) {
                if (session.account.id.equals(alice)) {
                    session.socket.close();
                }
            }
        }
        // The server has no session for alice now, so this message waits in her queue.
        ServerHarness.onService(() -> {
            bobClient.sendMessage(alice, 7L, (byte) 32, (byte) 0, "while away".getBytes(StandardCharsets.UTF_8), null,
                    null, null, null);
            return null;
        });

        // Alice's client tries again after a second; the server announces the waiting message on
        // sign-in [83] and the client drains it.
        ServerHarness.await(() -> {
            // Each poll moves the main looper's clock on by 500 ms, so delayed work posted there,
            // such as a retry due after a second, comes due after two polls; a plain idle only
            // runs what is already due.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return Long.valueOf(1L).equals(SyncChatHandler.queueOffsets.get(alice));
        });
        ServerHarness.signOut(bobClient);
        ServerHarness.signOut(aliceClient);
    }

    @Test
    public void connectingAgainKeepsTheOpenSession() throws Exception {
        ServerHarness.register(server, 44, 7700900009L);
        SyncChatClient client = ServerHarness.signIn();

        // Every screen start asks to connect (SyncService.doLoad), with the same session and host.
        ServerHarness.onService(() -> {
            // Connects again with the same host and key that signIn used; the assertion below
            // shows that the open session survives.
            client.connect(Endpoints.getChatEndpoint().endpoint, ActivityLauncher.getPrefStore().getEncryptionKey());
            return null;
        });

        assertTrue(client.isReady());
        ServerHarness.signOut(client);
    }

    @Test
    public void numberOnAnotherDeviceConflictsUntilTheAccountIsTakenOver() throws Exception {
        Token user = ServerHarness.register(server, 91, 9800000001L);

        // Verifies the number again without registering, as another device would.
        ServerHarness.verify(server, 91, 9800000001L);
        // The number already has a device, so the server refuses registration with a last argument
        // of 0 as CONFLICT, while the same call with 2 succeeds.
        assertEquals(ResponseStatus.CONFLICT, ActivityLauncher.registerDevice(91, 9800000001L, (byte) 0).status);
        assertEquals(ResponseStatus.SUCCESS, ActivityLauncher.registerDevice(91, 9800000001L, (byte) 2).status);

        // The account is taken over, not made anew: the app's user id is the one the first
        // registration returned, and the server now records this app's device for it.
        assertEquals(user, ActivityLauncher.getSingleUserId());
        assertEquals(ServerHarness.deviceOf(server, user), ActivityLauncher.getDeviceId());
    }

    /**
     * Collects the message ids acknowledged to the sender from its server queue: a DtoMsgReceipt
     * names the id directly, and a GroupReceipt wraps one. The ids are copied into a fresh set
     * under the state lock, so callers check them without holding it.
     */
    private Set<Long> receiptsFor(Token sender) {
        Set<Long> ids = new HashSet<>();
        synchronized (server.state) {
            for (ServerState.Queued item : server.state.findAccount(sender).queue.items) {
                if (item.message instanceof DtoMsgReceipt) {
                    ids.add(((DtoMsgReceipt) item.message).toMessageId);
                } else if (item.message instanceof QueuedMessages.GroupReceipt) {
                    ids.add(((QueuedMessages.GroupReceipt) item.message).message.toMessageId);
                }
            }
        }
        return ids;
    }

    /**
     * A second client in the same app, opening its session as another registered user.
     */
    private static SyncChatClient signInAs(Token user, ContactId device) throws Exception {
        // The handler changes only the open message, putting the given user's and device's ids
        // over the app's own, so the server sees a second user on a separate socket.
        SyncChatClient client = new SyncChatClient(new SyncChatHandler() {
            @Override
            public DtoMsgOpen buildOpenMessage() {
                DtoMsgOpen open = super.buildOpenMessage();
                open.singleId = user;
                open.deviceId = device;
                return open;
            }
        });
        ServerHarness.onService(() -> {
            // Passes the device's value where signIn passes the app's encryption key.
            client.connect(Endpoints.getChatEndpoint().endpoint, device.value);
            return null;
        });
        // Returns only once the server has accepted the session.
        ServerHarness.await(client::isReady);
        return client;
    }
}
