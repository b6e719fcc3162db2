/*
 * Robolectric tests of a group chat that the local user creates with one other member, covering
 * its menus, row order and the message info screen. groupWith builds the group from an intent
 * shaped like the creator screen's result and waits until both the server and the client know it.
 * sendInGroup types a text, waits for the sent mark, and reads the id the server queued it under.
 * Receipts reach the app either from Bob's own client connection or by being written straight into
 * receiptCentral on the service thread. openInfo then opens the info screen from the captured
 * intent. Each test runs on a fresh server, and teardown closes chats before stopping it.
 */
package com.lorvalix.view.chat;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.binary.PacketBuilder;
import app.receipt.Receipt;
import app.sync.chat.SyncChatClient;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.util.DateUtils2;

import com.lorvalix.R;
import com.lorvalix.view.chat.receipts.ChatMessageInfoActivity;

import contact.ContactId;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.lorvalix.view.chat.ChatScreens.findText;
import static com.lorvalix.view.chat.ChatScreens.showsState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import server.LoopbackServer;
import server.QueuedMessages;
import server.ServerHarness;
import server.ServerState;

/**
 * The chat menu of a group Alice made with Bob.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatGroupMenuTest {

    private LoopbackServer server;

    @Before
    public void startServer() throws Exception {
        // Caches are cleared before a new server starts, so no value cached by an earlier test
        // survives.
        ActivityLauncher.clearCaches();
        server = ServerHarness.start();
    }

    @After
    public void stopServer() throws Exception {
        ChatScreens.closeChats();
        ServerHarness.stop(server);
    }

    /**
     * The group Alice makes with Bob, as the creator screen returns it.
     */
    private Token groupWith(Token bob) throws Exception {
        ChatScreens.openChatWith(bob).finish();
        // The intent carries the extras the creator screen would return: the group name under
        // "Name" and the encoded member tokens under "Singles".
        Intent created = new Intent().putExtra("Name", "Hikers");
        ActivityLauncher.putEncodedUsersExtra(created, "Singles", new Token[]{bob});
        SyncCentral.createChatFromIntent(created, false);
        ServerHarness.await(() -> {
            synchronized (server.state) {
                // Any chat on the fresh server marks the group as created.
                return !server.state.chats.isEmpty();
            }
        });
        // The first chat key is taken, on the basis that the group is the only chat the server
        // holds at this point.
        Token group = server.state.chats.keySet().iterator().next();
        // The test also waits for the client-side handler, so that openChat on the group finds it.
        ServerHarness.await(() -> SyncCentral.getChatHandler(group) != null);
        return group;
    }

    /** The place in the chat of the row that shows the text. */
    private static int positionOf(RecyclerView list, String text) {
        // The climb ends at the list's direct child, because getChildAdapterPosition only accepts
        // a child of the list itself. The loop needs the text to be inside the list.
        View row = findText(list, text);
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        return list.getChildAdapterPosition(row);
    }

    /** Sends "lunch at one?" in the group's chat and gives the id the server queued it under. */
    private long sendInGroup(ChatActivity chat, Token group) throws InterruptedException {
        ((EditText) chat.findViewById(R.id.emojiEdit)).setText("lunch at one?");
        chat.findViewById(R.id.imgInputActionRecord).performClick();
        View list = chat.findViewById(R.id.mainList);
        // The sent status drawable appears only after the server has accepted the message, so the
        // queue below already holds it.
        ServerHarness.await(() -> showsState(list, "lunch at one?", R.drawable.chat_msg_status_sent));
        long messageId = 0L;
        synchronized (server.state) {
            // The loop keeps the id of the last type-32 item in the group queue; if there is none,
            // 0 is returned.
            for (ServerState.Queued queued : server.state.chats.get(group).queue.items) {
                if (queued.message.messageType == 32) {
                    messageId = ((QueuedMessages.Multicast) queued.message).messageId;
                }
            }
        }
        return messageId;
    }

    /** Opens the info screen of "lunch at one?" from its selection bar. */
    private static ActivityController<ChatMessageInfoActivity> openInfo(ChatActivity chat) {
        // The long-click selects the row, and the secondary toolbar then offers the info item used
        // next.
        findText(chat.findViewById(R.id.mainList), "lunch at one?").performLongClick();
        ((Toolbar) chat.findViewById(R.id.secondaryToolbar)).getMenu().performIdentifierAction(R.id.magicInfoMenu, 0);
        return ChatScreens.keep(Robolectric.buildActivity(ChatMessageInfoActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup());
    }

    @Test
    public void infoOfAMessageOpensItsReceipts() throws Exception {
        Token bob = ServerHarness.register(server, 44, 7700900095L);
        // The device id is read between the two registrations, so it is the one current after
        // Bob's and before Alice's.
        ContactId bobDevice = ActivityLauncher.getDeviceId();
        Token alice = ServerHarness.register(server, 44, 7700900096L);
        Token group = groupWith(bob);
        ChatActivity chat = ChatScreens.openChat(group);
        long messageId = sendInGroup(chat, group);
        View list = chat.findViewById(R.id.mainList);

        // Bob's device sends its receipts [25] for the text: received, then read once he opens it.
        SyncChatClient bobClient = ChatScreens.connect(bob, bobDevice, new ChatScreens.UserHandler(bob, bobDevice));
        for (byte state : new byte[]{12, 14}) {
            // The fields go in this order: group, Alice's device id (current now), message id,
            // state byte, Alice's token. Each receipt is wrapped as a message inside a marker
            // packet.
            PacketBuilder receipt = new PacketBuilder().appendId(group).appendContact(ActivityLauncher.getDeviceId())
                    .appendLong(messageId).appendByte(state).appendId(alice);
            // onService runs the block on the service thread; the block returns null only because
            // the helper takes a value-returning callable.
            ServerHarness.onService(() -> {
                bobClient.sendMarker(new PacketBuilder().appendMessage(receipt));
                return null;
            });
        }
        // Reaching the read icon shows that both receipts have been applied on Alice's side.
        ServerHarness.await(() -> showsState(list, "lunch at one?", R.drawable.chat_msg_status_read));
        ServerHarness.signOut(bobClient);

        findText(list, "lunch at one?").performLongClick();
        Menu bar = ((Toolbar) chat.findViewById(R.id.secondaryToolbar)).getMenu();
        // The info item is visible because the selected message is one Alice sent.
        assertTrue(bar.findItem(R.id.magicInfoMenu).isVisible());
        bar.performIdentifierAction(R.id.magicInfoMenu, 0);

        ActivityController<ChatMessageInfoActivity> info = ChatScreens.keep(Robolectric.buildActivity(ChatMessageInfoActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup());
        // Bob is listed as having read it, with the time.
        ServerHarness.await(() -> {
            // The header and the delivered row load asynchronously, so the test waits for both
            // before checking the screen's toolbar.
            View readBy = findText(info.get().getWindow().getDecorView(), info.get().getString(R.string.str_read_by));
            return readBy != null && readBy.isShown() && info.get().findViewById(R.id.deliveredValue) != null;
        });
        // Its bar offers none of the selection bar's actions for a plain message.
        assertTrue(info.get().findViewById(R.id.magicReplyMenu) == null && info.get().findViewById(R.id.magicFavBorderMenu) == null);
    }

    @Test
    public void aReceivedReceiptAfterTheReadOneKeepsTheMemberAmongReaders() throws Exception {
        Token bob = ServerHarness.register(server, 44, 7700900091L);
        ContactId bobDevice = ActivityLauncher.getDeviceId();
        Token alice = ServerHarness.register(server, 44, 7700900092L);
        Token group = groupWith(bob);
        ChatActivity chat = ChatScreens.openChat(group);
        long messageId = sendInGroup(chat, group);

        // Bob's read receipt [25] reaches Alice before his received one.
        SyncChatClient bobClient = ChatScreens.connect(bob, bobDevice, new ChatScreens.UserHandler(bob, bobDevice));
        // The states are sent in the reverse order, read before received, unlike in the previous
        // test.
        for (byte state : new byte[]{14, 12}) {
            PacketBuilder receipt = new PacketBuilder().appendId(group).appendContact(ActivityLauncher.getDeviceId())
                    .appendLong(messageId).appendByte(state).appendId(alice);
            ServerHarness.onService(() -> {
                bobClient.sendMarker(new PacketBuilder().appendMessage(receipt));
                return null;
            });
        }
        long sent = messageId;
        // Both are stored once the member's row holds two different times.
        ServerHarness.await(() -> {
            try {
                // loadReceipts runs on the service thread. Its checked exception is wrapped in an
                // AssertionError because the await condition cannot throw one.
                return ServerHarness.onService(() -> {
                    List<Receipt> stored = SyncService.INSTANCE.receiptCentral.loadReceipts(group, sent).receipts;
                    // A single row with different read and received times shows that the later
                    // received receipt was stored beside the read time rather than in a second
                    // row.
                    return stored.size() == 1 && stored.get(0).readAt != stored.get(0).receivedAt;
                });
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        ServerHarness.signOut(bobClient);

        ActivityController<ChatMessageInfoActivity> info = openInfo(chat);
        View screen = info.get().getWindow().getDecorView();
        // The test waits until the read-by header and the delivered row are both shown before
        // looking for a delivered-to header.
        ServerHarness.await(() -> findText(screen, info.get().getString(R.string.str_read_by)) != null
                && info.get().findViewById(R.id.deliveredValue) != null);
        // Bob is still listed as having read it: nobody is left under "Delivered to".
        assertNull(findText(screen, info.get().getString(R.string.str_delivered_to)));
    }

    @Test
    public void anOpenedReceiptShowsEachTimeBesideItsLabel() throws Exception {
        Token bob = ServerHarness.register(server, 44, 7700900089L);
        ServerHarness.register(server, 44, 7700900090L);
        Token group = groupWith(bob);
        ChatActivity chat = ChatScreens.openChat(group);
        long messageId = sendInGroup(chat, group);
        // Bob got it at noon and read it an hour later.
        long sent = messageId, delivered = 1781870400000L, read = delivered + 3600000L;
        // Both receipts are written directly on the service thread, with no client connection, so
        // their times are exactly the values given.
        ServerHarness.onService(() -> {
            SyncService.INSTANCE.receiptCentral.saveReceivedReceipt(group, sent, bob, delivered);
            SyncService.INSTANCE.receiptCentral.saveReadReceipt(group, sent, bob, read);
            return null;
        });

        ActivityController<ChatMessageInfoActivity> info = openInfo(chat);
        // The row is bound asynchronously after the screen opens.
        ServerHarness.await(() -> info.get().findViewById(R.id.deliveredValue) != null);
        TextView deliveredValue = info.get().findViewById(R.id.deliveredValue);
        // The closed row shows when he read it; opened, each time sits beside its own label.
        assertEquals(DateUtils2.formatDateAndTime(read), deliveredValue.getText().toString());
        RecyclerView rows = info.get().findViewById(R.id.mainList);
        // The row is found by its read-time text, and its holder's item view is clicked to open
        // it. The 300 ms idle lets the posted expansion run.
        rows.findViewHolderForAdapterPosition(positionOf(rows, DateUtils2.formatDateAndTime(read))).itemView.performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        TextView readValue = info.get().findViewById(R.id.readValue);
        assertTrue(readValue.isShown());
        // Once opened, the row's first value switches from the read time to the delivered time,
        // and the read time moves to readValue.
        assertEquals(DateUtils2.formatDateAndTime(delivered), deliveredValue.getText().toString());
        assertEquals(DateUtils2.formatDateAndTime(read), readValue.getText().toString());
    }

    @Test
    public void theReadHeaderDropsItsRemainingCountOnceTheLastMemberReads() throws Exception {
        Token bob = ServerHarness.register(server, 44, 7700900087L);
        ServerHarness.register(server, 44, 7700900088L);
        Token group = groupWith(bob);
        ChatActivity chat = ChatScreens.openChat(group);
        long sent = sendInGroup(chat, group);
        ServerHarness.onService(() -> {
            SyncService.INSTANCE.receiptCentral.saveReceivedReceipt(group, sent, bob, 1781870400000L);
            return null;
        });
        ActivityController<ChatMessageInfoActivity> info = openInfo(chat);
        View screen = info.get().getWindow().getDecorView();
        // With "1", the expected header says that one member, Bob, has not yet read the message,
        // since only his received receipt is stored.
        String remaining = info.get().getString(R.string.arg_remaining, "1");
        ServerHarness.await(() -> findText(screen, remaining) != null);

        // Bob reads it while the screen is open: nobody is left to read it.
        ServerHarness.onService(() -> {
            SyncService.INSTANCE.receiptCentral.saveReadReceipt(group, sent, bob, 1781874000000L);
            return null;
        });
        // The delivered-to header disappears once Bob moves to the readers.
        ServerHarness.await(() -> findText(screen, info.get().getString(R.string.str_delivered_to)) == null);
        View count = findText(screen, remaining);
        // The count passes whether it was removed from the screen or only hidden.
        assertTrue(count == null || !count.isShown());
    }

    @Test
    public void theGroupsFirstRowsStayAboveLaterMessages() throws Exception {
        Token bob = ServerHarness.register(server, 44, 7700900097L);
        ContactId bobDevice = ActivityLauncher.getDeviceId();
        ServerHarness.register(server, 44, 7700900098L);
        Token group = groupWith(bob);
        ChatActivity chat = ChatScreens.openChat(group);
        ((EditText) chat.findViewById(R.id.emojiEdit)).setText("lunch at one?");
        // Alice's text is sent before Bob's client sends his.
        chat.findViewById(R.id.imgInputActionRecord).performClick();
        SyncChatClient bobClient = ChatScreens.connect(bob, bobDevice, new ChatScreens.UserHandler(bob, bobDevice));
        ServerHarness.onService(() -> {
            bobClient.sendMessage(group, 9L, (byte) 32, (byte) 0, "see you".getBytes(StandardCharsets.UTF_8), null, null, null, null);
            return null;
        });
        RecyclerView list = chat.findViewById(R.id.mainList);
        // The expected row text is the group-created line phrased with the localized word for the
        // local user.
        String created = chat.getString(R.string.arg_created_the_group, chat.getString(R.string.str_you));
        ServerHarness.await(() -> findText(list, "see you") != null);
        ServerHarness.signOut(bobClient);
        // The whole chat laid out at once: the group's first rows come before Alice's text.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, list.getWidth(), 10000);

        // The group's created line is checked against Alice's text, and Alice's text against Bob's
        // reply, so the three rows must appear in that order.
        assertTrue(positionOf(list, created) < positionOf(list, "lunch at one?"));
        assertTrue(positionOf(list, "lunch at one?") < positionOf(list, "see you"));
    }

    @Test
    public void exitThenDeleteFromTheMenu() throws Exception {
        Token bob = ServerHarness.register(server, 44, 7700900093L);
        Token alice = ServerHarness.register(server, 44, 7700900094L);
        Token group = groupWith(bob);
        ChatActivity chat = ChatScreens.openChat(group);
        Menu menu = ((Toolbar) chat.findViewById(R.id.toolbar)).getMenu();

        menu.performIdentifierAction(R.id.menu_exit_group, 0);
        // Exit takes effect only after the confirmation dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ServerHarness.await(() -> {
            synchronized (server.state) {
                // Success is judged on the server, by Alice no longer being among the group's
                // members.
                return !server.state.chats.get(group).members.contains(alice);
            }
        });

        // The group drops out of Alice's roster: it is flagged, and its chat offers delete.
        ServerHarness.await(() -> SyncCentral.isFlagged(group) && menu.findItem(R.id.menu_delete_group).isVisible());
        menu.performIdentifierAction(R.id.menu_delete_group, 0);
        // Delete also asks for confirmation first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The flag clearing signals that the delete has finished.
        ServerHarness.await(() -> !SyncCentral.isFlagged(group));
        // The deleted group is not added back to the contacts.
        assertNull(SyncService.INSTANCE.contacts.findContact(group));
    }
}
