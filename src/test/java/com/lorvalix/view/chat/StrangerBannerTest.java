/*
 * Each test starts from an open chat in which Bob, who is not yet a contact, has sent one text
 * message. The tests then accept him, block him, or delete him from the attach contact picker, and
 * check the banner and the server's rosters. Setup connects a separate client as Bob and sends
 * from it on the service thread. It waits until Bob is muted and his chat handler exists, signs
 * that client out, and only then opens the chat and waits for the message to show.
 */
package com.lorvalix.view.chat;

import static com.lorvalix.view.chat.ChatScreens.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import app.sync.chat.SyncChatClient;
import app.sync2.SyncCentral;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.main.MainScreenTest;
import com.lorvalix.view.selector.PeoplePickersTest;
import com.lorvalix.view.selector.contact.ContactSelector;

import contact.ContactId;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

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
        // Read between the two registrations and passed, together with Bob's token, to connect
        // Bob's own client.
        ContactId bobDevice = ActivityLauncher.getDeviceId();
        Token alice = ServerHarness.register(server, 44, 7700900032L);
        ServerHarness.signIn();
        // A second client connected as Bob makes the message come from outside the signed-in
        // account.
        SyncChatClient bobClient = ChatScreens.connect(bob, bobDevice, new ChatScreens.UserHandler(bob, bobDevice));
        // The send runs on the service thread through onService; the lambda returns null because
        // onService hands back a value, as the handler lookup below uses.
        ServerHarness.onService(() -> {
            bobClient.sendMessage(alice, 9L, (byte) 32, (byte) 0, "hi, it's Bob".getBytes(StandardCharsets.UTF_8),
                    null, null, null, null);
            return null;
        });
        // Bob being muted marks the stranger state; the accept and delete tests check that it is
        // cleared.
        ServerHarness.await(() -> SyncCentral.isMuted(bob));
        // The chat's list loads once the stranger's chat is known on the service thread.
        ServerHarness.await(() -> {
            try {
                // onService throws a checked exception, which the await predicate cannot pass
                // through, so it is rethrown unchecked.
                return ServerHarness.onService(() -> SyncCentral.getChatHandler(bob)) != null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Bob's client is signed out before the chat opens.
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
        // Accepting also has to put Bob on the contacts roster of the signed-in account on the
        // server.
        assertTrue(server.state.findAccount(ActivityLauncher.getSingleUserId()).roster(ServerState.CONTACTS).ids.contains(bob));
    }

    @Test
    public void blockBlocksTheSenderOnTheServer() throws Exception {
        chat.findViewById(R.id.btn_block).performClick();

        ServerHarness.await(() -> {
            // Read while holding the server state's monitor, as the other server checks in these
            // tests do.
            synchronized (server.state) {
                return server.state.findAccount(ActivityLauncher.getSingleUserId()).roster(ServerState.BLOCKED_PROFILES).ids.contains(bob);
            }
        });
    }

    @Test
    public void deleteContactInTheAttachContactPickerHidesTheBanner() throws Exception {
        // Attach > Contact lists the stranger; a long press on the row (which first asks to send
        // the card) opens its menu, which offers Delete contact for anyone not in the phone book.
        chat.findViewById(R.id.inputAttach).performClick();
        ShadowLooper.idleMainLooper();
        ChatScreens.tapAttachItem(chat, R.string.str_contact);
        ContactSelector picker = ChatScreens.keep(Robolectric.buildActivity(ContactSelector.class,
                shadowOf(chat).getNextStartedActivity()).setup()).get();
        PeoplePickersTest.rowOf(picker.presenter, bob).performLongClick();
        // Runs the tasks posted up to 300 ms ahead, covering the delay between the long press and
        // its menu.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        MainScreenTest.pickAndConfirm(chat, R.string.str_delete_contact);

        ServerHarness.await(() -> chat.findViewById(R.id.btn_strangers).getVisibility() == View.GONE);
        // Deleting the contact also clears Bob's muted state.
        assertFalse(SyncCentral.isMuted(bob));
    }
}
