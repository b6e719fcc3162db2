package com.lorvalix.view.chat;

import static com.lorvalix.view.chat.ChatScreens.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import app.sync.chat.SyncChatClient;
import app.sync2.SyncCentral;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;

import contact.ContactId;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.LoopbackServer;
import server.ServerHarness;
import server.ServerState;

/**
 * A message from someone who is not a contact opens with the stranger banner (accept / block).
 */
@RunWith(RobolectricTestRunner.class)
public class StrangerBannerTest {

    private LoopbackServer server;
    private Token bob;
    private ChatActivity chat;

    @Before
    public void messageFromAStranger() throws Exception {
        ActivityLauncher.clearCaches();
        server = ServerHarness.start();
        bob = ServerHarness.register(server, 44, 7700900031L);
        ContactId bobDevice = ActivityLauncher.getDeviceId();
        Token alice = ServerHarness.register(server, 44, 7700900032L);
        ServerHarness.signIn();
        SyncChatClient bobClient = ChatScreens.connect(bob, bobDevice, new ChatScreens.UserHandler(bob, bobDevice));
        ServerHarness.onService(() -> {
            bobClient.sendMessage(alice, 9L, (byte) 32, (byte) 0, "hi, it's Bob".getBytes(StandardCharsets.UTF_8),
                    null, null, null, null);
            return null;
        });
        ServerHarness.await(() -> SyncCentral.isMuted(bob));
        // The chat's list loads once the stranger's chat is known on the service thread.
        ServerHarness.await(() -> {
            try {
                return ServerHarness.onService(() -> SyncCentral.getChatHandler(bob)) != null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        ServerHarness.signOut(bobClient);
        chat = ChatScreens.openChat(bob);
        ServerHarness.await(() -> findText(chat.findViewById(R.id.mainList), "hi, it's Bob") != null);
    }

    @After
    public void stopServer() throws Exception {
        ChatScreens.closeChats();
        ServerHarness.stop(server);
    }

    @Test
    public void acceptHidesTheBanner() throws Exception {
        assertEquals(View.VISIBLE, chat.findViewById(R.id.btn_strangers).getVisibility());

        chat.findViewById(R.id.btn_accept).performClick();

        ServerHarness.await(() -> chat.findViewById(R.id.btn_strangers).getVisibility() == View.GONE);
        assertFalse(SyncCentral.isMuted(bob));
        assertTrue(server.state.findAccount(ActivityLauncher.getSingleUserId()).roster(ServerState.CONTACTS).ids.contains(bob));
    }

    @Test
    public void blockBlocksTheSenderOnTheServer() throws Exception {
        chat.findViewById(R.id.btn_block).performClick();

        ServerHarness.await(() -> {
            synchronized (server.state) {
                return server.state.findAccount(ActivityLauncher.getSingleUserId()).roster(ServerState.BLOCKED_PROFILES).ids.contains(bob);
            }
        });
    }

    @Test
    public void deleteContactDropsTheStranger() throws Exception {
        // What the contact menu's Delete contact sends once confirmed; a stranger, whom the
        // server's roster does not hold, is dropped on this device only.
        ActivityLauncher.runTaskWithRecipients(chat.getActivityId(), (byte) 63, null, bob);

        ServerHarness.await(() -> chat.findViewById(R.id.btn_strangers).getVisibility() == View.GONE);
        assertFalse(SyncCentral.isMuted(bob));
    }
}
