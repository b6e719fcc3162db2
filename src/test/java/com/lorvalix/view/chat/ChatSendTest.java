/*
 * Checks texts, replies, typing and online signals, link previews and voice notes in Alice's chat,
 * each against a loopback server started fresh for the test. Tests register accounts, open the
 * chat with openChatWith, act on views and read what the server queued for Bob with awaitSentTo.
 * When Bob must act, a second SyncChatClient connects under Bob's token and the device id read
 * right after he registered, and it is signed out at the end. closeChats in stopServer catches any
 * client or screen left open. Sends run through ServerHarness.onService, and reads of server.state
 * are synchronized.
 */
package com.lorvalix.view.chat;

import static com.lorvalix.view.chat.ChatScreens.awaitSentTo;
import static com.lorvalix.view.chat.ChatScreens.findText;
import static com.lorvalix.view.chat.ChatScreens.openChatWith;
import static com.lorvalix.view.chat.ChatScreens.showsState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.chat.input.AdminInputBar;
import app.chat.input.VoiceRecordController;

import app.sync.chat.SyncChatClient;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.main.MainActivity;

import contact.ContactId;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;

import server.LoopbackServer;
import server.QueuedMessages;
import server.ServerHarness;
import server.ServerState;

@RunWith(RobolectricTestRunner.class)
public class ChatSendTest {

    private LoopbackServer server;

    @Before
    public void startServer() throws Exception {
        ActivityLauncher.clearCaches();
        // Each test gets its own server; the accounts each test registers exist only on it.
        server = ServerHarness.start();
    }

    @After
    public void stopServer() throws Exception {
        ChatScreens.closeChats();
        ServerHarness.stop(server);
    }

    @Test
    public void textTypedInTheChatReachesTheOtherUser() throws Exception {
        // The account registered second is the one asserted as sent.from below, so in these tests
        // it is the app's user.
        Token bob = ServerHarness.register(server, 44, 7700900011L);
        Token alice = ServerHarness.register(server, 44, 7700900012L);
        ChatActivity chat = openChatWith(bob);
        ((EditText) chat.findViewById(R.id.emojiEdit)).setText(" hello ");
        // The same button sends typed text and records voice notes when held, as the last two
        // tests do.
        chat.findViewById(R.id.imgInputActionRecord).performClick();

        QueuedMessages.Unicast sent = awaitSentTo(server, bob);
        assertEquals(alice, sent.from);
        // The message goes out as type 32. The " hello " typed in is sent trimmed as "hello", and
        // the field is emptied afterwards.
        assertEquals(32, sent.messageType);
        assertEquals("hello", new String(sent.body, StandardCharsets.UTF_8));
        assertEquals("", ((EditText) chat.findViewById(R.id.emojiEdit)).getText().toString());
    }

    @Test
    public void sentTextShowsSentThenDeliveredOnceTheOtherUserHasIt() throws Exception {
        Token bob = ServerHarness.register(server, 44, 7700900211L);
        // The device id is read right after Bob registers and before the next registration; Bob's
        // client later connects under it.
        ContactId bobDevice = ActivityLauncher.getDeviceId();
        ServerHarness.register(server, 44, 7700900212L);
        ChatActivity chat = openChatWith(bob);
        ((EditText) chat.findViewById(R.id.emojiEdit)).setText("on my way");
        chat.findViewById(R.id.imgInputActionRecord).performClick();
        awaitSentTo(server, bob);
        View list = chat.findViewById(R.id.mainList);
        // The first state the row should show is sent, once the server has queued the text for
        // Bob.
        ServerHarness.await(() -> showsState(list, "on my way", R.drawable.chat_msg_status_sent));

        // Bob's device commits its queue once it has stored the text: Alice's row says delivered.
        SyncChatClient bobClient = ChatScreens.connect(bob, bobDevice, new ChatScreens.UserHandler(bob, bobDevice));
        long stored;
        synchronized (server.state) {
            // lastOffset is read under the lock. Committing it from Bob's client marks everything
            // up to that point as stored on his device, which should turn Alice's row to
            // delivered.
            stored = server.state.findAccount(bob).queue.lastOffset;
        }
        ServerHarness.onService(() -> {
            bobClient.commitSingleQueueOffset(stored);
            return null;
        });
        ServerHarness.await(() -> showsState(list, "on my way", R.drawable.chat_msg_status_delivered));
        ServerHarness.signOut(bobClient);
    }

    @Test
    public void receivedTextShowsAndAReplyQuotesIt() throws Exception {
        Token bob = ServerHarness.register(server, 44, 7700900013L);
        ContactId bobDevice = ActivityLauncher.getDeviceId();
        Token alice = ServerHarness.register(server, 44, 7700900014L);
        ChatActivity chat = openChatWith(bob);
        // Bob connects only after Alice's chat is open, so his text arrives in a chat already on
        // screen.
        SyncChatClient bobClient = ChatScreens.connect(bob, bobDevice, new ChatScreens.UserHandler(bob, bobDevice));
        ServerHarness.onService(() -> {
            // Bob sends type 32, the type the first test asserts for plain text, to Alice's token;
            // the remaining arguments are passed exactly as written.
            bobClient.sendMessage(alice, 7L, (byte) 32, (byte) 0, "are you there?".getBytes(StandardCharsets.UTF_8),
                    null, null, null, null);
            return null;
        });
        ServerHarness.await(() -> findText(chat.findViewById(R.id.mainList), "are you there?") != null);
        // Bob's client is signed out once the text has arrived, and the reply is then read from
        // Bob's queue on the server.
        ServerHarness.signOut(bobClient);

        // The long click selects the row, and the reply action on the selection bar ties the next
        // send to it as a quote.
        findText(chat.findViewById(R.id.mainList), "are you there?").performLongClick();
        ((Toolbar) chat.findViewById(R.id.secondaryToolbar)).getMenu().performIdentifierAction(R.id.magicReplyMenu, 0);
        ((EditText) chat.findViewById(R.id.emojiEdit)).setText("yes");
        chat.findViewById(R.id.imgInputActionRecord).performClick();

        // Bob's own message sits in Alice's queue, not his, so the first Unicast queued for Bob is
        // Alice's reply.
        QueuedMessages.Unicast reply = awaitSentTo(server, bob);
        assertEquals("yes", new String(reply.body, StandardCharsets.UTF_8));
        // Only the presence of a quote is checked, not its content.
        assertNotNull(reply.quote);
    }

    @Test
    public void theDrawersSupportChatShowsAnotherUsersEarlierText() throws Exception {
        Token gus = ServerHarness.register(server, 44, 7700900023L);
        ContactId gusDevice = ActivityLauncher.getDeviceId();
        ServerHarness.register(server, 44, 7700900024L);
        // Gus opened the support chat, which joined him, and wrote there.
        synchronized (server.state) {
            // Under the lock, Gus is made a member, joined and his text posted before the app
            // signs in, so the text is already history when the screen opens.
            server.state.support.members.add(gus);
            server.joinSupport(server.state.findAccount(gus));
            server.chat.postToChat(server.state.support, gus, gusDevice, 7L, (byte) 32, (byte) 0, server.state.now(),
                    "Hello support".getBytes(StandardCharsets.UTF_8), null, null);
        }
        ServerHarness.signIn();
        // The support entry lives on MainActivity. Its click starts a chat, and that chat is built
        // below from the started intent.
        MainActivity main = ChatScreens.keep(Robolectric.buildActivity(MainActivity.class).setup()).get();

        main.findViewById(R.id.syncappSupport).performClick();

        ChatActivity chat = ChatScreens.keep(Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity()).setup()).get();
        // The screen fills its list 300 ms after it opens.
        ServerHarness.await(() -> {
            // Each round advances the looper 300 ms, which covers the delay before the list fills.
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            return findText(chat.findViewById(R.id.mainList), "Hello support") != null;
        });
    }

    @Test
    public void typingInTheChatIsShownToTheOtherUser() throws Exception {
        Token bob = ServerHarness.register(server, 44, 7700900015L);
        ContactId bobDevice = ActivityLauncher.getDeviceId();
        Token alice = ServerHarness.register(server, 44, 7700900016L);
        ChatActivity chat = openChatWith(bob);
        // typing holds the chat id of the first code 27 receipt Bob's client gets; other codes are
        // ignored.
        AtomicReference<Token> typing = new AtomicReference<>();
        SyncChatClient bobClient = ChatScreens.connect(bob, bobDevice, new ChatScreens.UserHandler(bob, bobDevice) {
            @Override
            public void applyReceiptAction(Token chatId, byte onlineCode, String params) {
                if (onlineCode == 27) {
                    typing.set(chatId);
                }
            }
        });

        ((EditText) chat.findViewById(R.id.emojiEdit)).setText("h");

        ServerHarness.await(() -> typing.get() != null);
        // On Bob's side the chat id of his chat with Alice is her token.
        assertEquals(alice, typing.get());
        // Bob types back: Alice's chat says so under its title.
        ServerHarness.onService(() -> {
            // Bob sends the same code back to Alice; her chat's subtitle should then read the
            // typing string.
            bobClient.sendOnlineMessage((byte) 27, alice, null);
            return null;
        });
        TextView subtitle = chat.findViewById(R.id.subtitle);
        ServerHarness.await(() -> chat.getString(R.string.str_typing).equals(subtitle.getText().toString()));
        ServerHarness.signOut(bobClient);
    }

    @Test
    public void onlineStatusHiddenFromAliceLeavesHerChatTitleOnceBobGoes() throws Exception {
        Token bob = ServerHarness.register(server, 44, 7700900025L);
        ContactId bobDevice = ActivityLauncher.getDeviceId();
        Token alice = ServerHarness.register(server, 44, 7700900026L);
        TextView subtitle = openChatWith(bob).findViewById(R.id.subtitle);
        SyncChatClient bobClient = ChatScreens.connect(bob, bobDevice, new ChatScreens.UserHandler(bob, bobDevice));
        ServerHarness.onService(() -> {
            // processOnline marks Bob online, and the wait checks that Alice's subtitle shows the
            // online string.
            bobClient.processOnline();
            return null;
        });
        ServerHarness.await(() -> subtitle.getContext().getString(R.string.str_online).equals(subtitle.getText().toString()));
        // Bob hides his online status from Alice (his chat menu's item), then leaves the app.
        synchronized (server.state) {
            // Alice is added to Bob's BLOCKED_PRESENCE roster on the server before he goes
            // offline, so the check covers what the block changes when Bob leaves.
            server.state.findAccount(bob).roster(ServerState.BLOCKED_PRESENCE).ids.add(alice);
        }
        ServerHarness.onService(() -> {
            bobClient.processOffline();
            return null;
        });
        // Only visibility is checked: once Bob is offline and blocking her, the subtitle is no
        // longer shown at all.
        ServerHarness.await(() -> subtitle.getVisibility() != View.VISIBLE);
        ServerHarness.signOut(bobClient);
    }

    @Test
    public void linkInTheTextIsSentWithItsPreview() throws Exception {
        // Port 0 lets the system pick a free port; getAddress().getPort() reads it back to build
        // the link.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The /menu path serves a fixed page with a title and a description, which is what the
        // preview shows.
        site.createContext("/menu", exchange -> {
            byte[] page = ("<html><head><title>Cafe Menu</title><meta name=\"description\" content=\"Soups and salads\">"
                    + "</head><body>menu</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        site.start();
        try {
            Token bob = ServerHarness.register(server, 44, 7700900017L);
            ServerHarness.register(server, 44, 7700900018L);
            ChatActivity chat = openChatWith(bob);
            String link = "http://127.0.0.1:" + site.getAddress().getPort() + "/menu";
            ((EditText) chat.findViewById(R.id.emojiEdit)).setText("lunch? " + link);
            // The message is sent only after the preview bubble shows the page title, so the
            // message can carry the preview.
            ServerHarness.await(() -> findText(chat.findViewById(R.id.chat_link_preview_bubble), "Cafe Menu") != null);
            chat.findViewById(R.id.imgInputActionRecord).performClick();

            QueuedMessages.Unicast sent = awaitSentTo(server, bob);
            // A link message goes out as type 44 rather than 32, and its body holds both the typed
            // text and the page title.
            assertEquals(44, sent.messageType);
            String body = new String(sent.body, StandardCharsets.UTF_8);
            assertTrue(body.contains("lunch? " + link));
            assertTrue(body.contains("Cafe Menu"));
        } finally {
            // The site is stopped in finally, so a failed assertion does not leave its port open.
            site.stop(0);
        }
    }

    @Test
    public void heldRecordButtonSendsAVoiceNote() throws Exception {
        Token bob = ServerHarness.register(server, 44, 7700900019L);
        ServerHarness.register(server, 44, 7700900020L);
        ChatActivity chat = openChatWith(bob);
        // Both permissions are granted before the touch, because recording starts from that press.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View record = chat.findViewById(R.id.imgInputActionRecord);

        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The recorder (a media shadow) starts after half a second; the take is timed on the
        // wall clock and held for more than a second.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Thread.sleep(1100);
        // The controller is reached through the top chat fragment's input bar, which the cast
        // assumes is an AdminInputBar.
        VoiceRecordController voice = ((AdminInputBar) chat.stackView.getTopChatFragment().emptyStateHelper).voiceRecordController;
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(voice.recorder.recorder).getState());
        // The shadow records no sound: the microphone's bytes are written for it.
        Files.write(voice.audioFile.toPath(), new byte[1600]);
        // The release is stamped 2000 ms after the press at 0, well past the one-second hold.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, 0, 0, 0));

        QueuedMessages.Unicast sent = awaitSentTo(server, bob);
        // A voice note goes out as type 42, and exactly one file is stored on the server.
        assertEquals(42, sent.messageType);
        assertEquals(1, server.state.files.size());
        // Sent, its row shows the play button without the transfer ring over it.
        View list = chat.findViewById(R.id.mainList);
        // A row with the progress view present but GONE means the upload finished and the play
        // button is uncovered.
        ServerHarness.await(() -> list.findViewById(R.id.itemProgressBarClickable) != null
                && list.findViewById(R.id.itemProgressBarClickable).getVisibility() == View.GONE);
    }

    @Test
    public void aTapAfterAVoiceNoteKeepsTheSentClip() throws Exception {
        Token bob = ServerHarness.register(server, 44, 7700900027L);
        ServerHarness.register(server, 44, 7700900028L);
        ChatActivity chat = openChatWith(bob);
        View record = chat.findViewById(R.id.imgInputActionRecord);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Thread.sleep(1100);
        VoiceRecordController voice = ((AdminInputBar) chat.stackView.getTopChatFragment().emptyStateHelper).voiceRecordController;
        // The sent clip's file is held here, so the check after the tap looks at the file that was
        // actually sent.
        File sentClip = voice.audioFile;
        Files.write(sentClip.toPath(), new byte[1600]);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, 0, 0, 0));
        // The send is confirmed before the tap, so the tap cannot be mistaken for part of the
        // first take.
        assertEquals(42, awaitSentTo(server, bob).messageType);

        // A tap (released at once) only shows the hint to hold the button.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The press and release both carry time 0, so the button counts as tapped, not held.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // The sent clip must still exist after the tap.
        assertTrue(sentClip.exists());
    }
}
