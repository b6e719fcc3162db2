package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.endpoint.Endpoints;
import app.http.ResponseStatus;
import app.sync.chat.SyncChatClient;
import app.sync.chat.SyncChatHandler;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import contact.ContactId;

import com.weltatix.dto.msg.DtoMsgOpen;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        final ContactId bobDevice = ActivityLauncher.getDeviceId();
        Token alice = ServerHarness.register(server, 44, 7700900002L);
        SyncChatClient bobClient = new SyncChatClient(new SyncChatHandler() {
            @Override
            public DtoMsgOpen buildOpenMessage() {
                DtoMsgOpen open = super.buildOpenMessage();
                open.singleId = bob;
                open.deviceId = bobDevice;
                return open;
            }
        });
        SyncChatClient aliceClient = ServerHarness.signIn();
        ServerHarness.onService(() -> {
            bobClient.connect(Endpoints.getChatEndpoint().endpoint, bobDevice.value);
            return null;
        });
        ServerHarness.await(bobClient::isReady);

        ServerHarness.onService(() -> {
            bobClient.sendMessage(alice, 7L, (byte) 32, (byte) 0, "hello".getBytes(StandardCharsets.UTF_8), null,
                    null, null, null);
            return null;
        });

        // Alice's client hears [83], drains its queue [84], stores the message and commits it.
        ServerHarness.await(() -> Long.valueOf(1L).equals(SyncChatHandler.queueOffsets.get(alice)));
        ServerHarness.await(() -> {
            synchronized (server.state) {
                return server.state.findAccount(alice).queue.committed == 1L;
            }
        });
        assertTrue(server.state.findAccount(alice).queue.items.isEmpty());
        ServerHarness.signOut(bobClient);
        ServerHarness.signOut(aliceClient);
    }

    @Test
    public void numberOnAnotherDeviceConflictsUntilTheAccountIsTakenOver() throws Exception {
        Token user = ServerHarness.register(server, 91, 9800000001L);

        ServerHarness.verify(server, 91, 9800000001L);
        assertEquals(ResponseStatus.CONFLICT, ActivityLauncher.registerDevice(91, 9800000001L, (byte) 0).status);
        assertEquals(ResponseStatus.SUCCESS, ActivityLauncher.registerDevice(91, 9800000001L, (byte) 2).status);

        assertEquals(user, ActivityLauncher.getSingleUserId());
        assertEquals(ServerHarness.deviceOf(server, user), ActivityLauncher.getDeviceId());
    }
}
