/*
 * Drives the invite-link screen against a loopback server. The test registers and signs in a user,
 * then creates a channel through the app's service. It waits until both the server and the app
 * know that channel, opens InviteLinkActivity for it, and waits for the link the server supplies.
 * The try/finally stops the server even when an await or assertion throws; sign-out runs only on
 * the passing path.
 */
package com.lorvalix.view.acceptor.invite;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import app.sync.chat.SyncChatClient;
import app.sync.request.GroupCreateRpc;
import app.sync.request.RpcManager;
import app.sync2.SyncCentral;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.LoopbackServer;
import server.ServerHarness;

@RunWith(RobolectricTestRunner.class)
public class InviteLinkActivityTest {

    @Before
    public void freshInstall() {
        // Runs before the test, so it starts from ActivityLauncher's cleared caches rather than
        // ones an earlier test in the same run filled.
        ActivityLauncher.clearCaches();
    }

    @Test
    public void aChannelsInviteScreenShowsTheLinkTheServerGives() throws Exception {
        LoopbackServer server = ServerHarness.start();
        try {
            ServerHarness.register(server, 33, 612340101L);
            SyncChatClient client = ServerHarness.signIn();
            ServerHarness.onService(() -> {
                // Sent from inside the app's service by onService, as the app itself would send
                // it; the true argument is the one this call differs by from the group-making call
                // in InfoRowsTest.
                new GroupCreateRpc(RpcManager.allocateId(), "Alpine News", null, null, null, true, null, new Token[0], false).send();
                return null;
            });
            // The server starts with no chats, so the first chat to appear is the one just
            // created.
            ServerHarness.await(() -> {
                synchronized (server.state) {
                    return !server.state.chats.isEmpty();
                }
            });
            Token channel;
            synchronized (server.state) {
                // With exactly one chat on the server, its first key is the channel's id.
                channel = server.state.chats.keySet().iterator().next();
            }
            // The screen is opened from the channel's info, once the app knows the channel.
            ServerHarness.await(() -> SyncCentral.getChatHandler(channel) != null);

            Intent intent = new Intent(RuntimeEnvironment.getApplication(), InviteLinkActivity.class);
            ActivityLauncher.putEncodedUserExtra(intent, "ChatId", channel);
            intent.putExtra("AllowRevoke", true);
            // setup() takes the activity through create, start and resume, so it can request the
            // link at once.
            ActivityController<InviteLinkActivity> screen = Robolectric.buildActivity(InviteLinkActivity.class, intent).setup();
            TextView link = screen.get().findViewById(R.id.txtLink);
            // The link arrives asynchronously from the server, so the test polls the text until it
            // carries the expected prefix.
            ServerHarness.await(() -> link.getText().toString().startsWith("https://deep.msgbridge.example:8443/"));
            // Longer than the prefix alone, so the server appended something after it.
            assertTrue(link.getText().length() > "https://deep.msgbridge.example:8443/".length());
            // The screen is torn down before sign-out, so it is not left resumed while the session
            // ends.
            screen.pause().stop().destroy();
            ServerHarness.signOut(client);
        } finally {
            ServerHarness.stop(server);
        }
    }
}
