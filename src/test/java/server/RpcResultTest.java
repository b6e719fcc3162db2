/*
 * Signs a user in before each test and signs out before the server stops. The test then drives
 * three requests on the service thread in order: creating a group, asking for its deep link, and
 * previewing by that link. Each answer is picked up by parked, keyed by the request's path and a
 * progress id, and read field by field in the order the server wrote it. The link code from the
 * second answer feeds the third request, and the preview must name the same group.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.notify.contact.ContactCentral;
import app.notify.contact.ContactEntry;
import app.sync.chat.SyncChatClient;
import app.sync.request.CachedResult;
import app.sync.request.DeepLinkRequest;
import app.sync.request.GroupCreateRpc;
import app.sync.request.PreviewByLinkRequest;
import app.sync.request.RpcManager;
import app.sync2.SyncService;
import app.token.Token;
import contact.DataInput;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RpcResultTest {

    private LoopbackServer server;
    private SyncChatClient client;

    @Before
    public void signIn() throws Exception {
        server = ServerHarness.start();
        ServerHarness.register(server, 33, 612345678L);
        client = ServerHarness.signIn();
    }

    @After
    public void stopServer() throws Exception {
        ServerHarness.signOut(client);
        ServerHarness.stop(server);
    }

    @Test
    public void groupInviteLinkPreviewsTheGroup() throws Exception {
        ServerHarness.onService(() -> {
            new GroupCreateRpc(RpcManager.allocateId(), "Hikers", null, null, null, false, null, new Token[0], false).send();
            return null;
        });
        ServerHarness.await(() -> {
            synchronized (server.state) {
                return !server.state.chats.isEmpty();
            }
        });
        Token group = server.state.chats.keySet().iterator().next();

        ServerHarness.onService(() -> {
            new DeepLinkRequest(RpcManager.allocateId(), group, false).send();
            return null;
        });
        // The progress id joins the group token and the flag with a slash, matching the request's
        // arguments.
        DataInput link = (DataInput) parked("v1/getDeepLink", group + "/false").value;
        assertTrue(link.readBoolean());
        // The code that follows the success flag is the link the preview then asks about.
        String code = link.readString();

        ServerHarness.onService(() -> {
            new PreviewByLinkRequest(RpcManager.allocateId(), code).send();
            return null;
        });
        DataInput preview = (DataInput) parked("v1/getPreviewByLink", code).value;
        assertTrue(preview.readBoolean());
        assertEquals(group, preview.readId());
        // The remaining bytes form a contact record whose name must be the group's.
        assertEquals("Hikers", ((ContactEntry) ContactCentral.createEntry(preview.readBuffer())).name);
    }

    /**
     * The answer the call's RpcBase parked for its screen, once it has arrived.
     */
    private static CachedResult parked(String rpc, String progressId) throws InterruptedException {
        // The reference carries the answer out of the polled lambda; parked waits until
        // takeResponse returns one and then fails the test unless it reports success.
        AtomicReference<CachedResult> result = new AtomicReference<>();
        ServerHarness.await(() -> {
            result.set(SyncService.INSTANCE.rpcManager.takeResponse(rpc, progressId));
            return result.get() != null;
        });
        assertTrue(result.get().success);
        return result.get();
    }
}
