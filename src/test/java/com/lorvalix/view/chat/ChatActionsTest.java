/*
 * Exercises the message selection bar and the chat's toolbar menu on one text sent to Bob. Before
 * each test the server starts with Bob and a second account, the chat with Bob opens, a text is
 * typed and sent, and setup waits until the server holds it for Bob and the list shows it. Tests
 * pick menu items, confirm dialogs and then poll server state under its lock, app state on the
 * service thread, or the chat's views.
 */
package com.lorvalix.view.chat;

import static com.lorvalix.view.chat.ChatScreens.awaitSentTo;
import static com.lorvalix.view.chat.ChatScreens.findText;
import static com.lorvalix.view.chat.ChatScreens.openChatWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.browser.single.BrowserSingle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAlertDialog;

import server.LoopbackServer;
import server.QueuedMessages;
import server.ServerHarness;
import server.ServerState;

/**
 * The message selection bar and the chat menu on a message Alice sent to Bob.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActionsTest {

    private LoopbackServer server;
    private Token bob;
    private ChatActivity chat;

    @Before
    public void sendOneMessage() throws Exception {
        ActivityLauncher.clearCaches();
        server = ServerHarness.start();
        bob = ServerHarness.register(server, 44, 7700900021L);
        ServerHarness.register(server, 44, 7700900022L);
        chat = openChatWith(bob);
        ((EditText) chat.findViewById(R.id.emojiEdit)).setText("see you at noon");
        // With text in the field, clicking the input action button sends it; the same click is
        // used again when Bob is blocked.
        chat.findViewById(R.id.imgInputActionRecord).performClick();
        // Waits until the server has queued the message for Bob, then until the chat's list shows
        // it.
        awaitSentTo(server, bob);
        ServerHarness.await(() -> findText(chat.findViewById(R.id.mainList), "see you at noon") != null);
    }

    @After
    public void stopServer() throws Exception {
        ChatScreens.closeChats();
        ServerHarness.stop(server);
    }

    /**
     * Wraps the harness call so it fits a boolean poll: any exception becomes an AssertionError
     * instead of a checked one.
     */
    private static boolean onService(java.util.concurrent.Callable<Boolean> check) {
        try {
            return ServerHarness.onService(check);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void selectAndPick(int menuItem) {
        // A long click selects the message, which brings up the secondary toolbar whose menu
        // carries the selection actions.
        findText(chat.findViewById(R.id.mainList), "see you at noon").performLongClick();
        ((Toolbar) chat.findViewById(R.id.secondaryToolbar)).getMenu().performIdentifierAction(menuItem, 0);
    }

    @Test
    public void copyPutsTheMessageOnTheClipboard() throws Exception {
        selectAndPick(R.id.magicCopyMenu);

        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        ServerHarness.await(clipboard::hasPrimaryClip);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("see you at noon"));
        // Copying must leave no draft behind for Bob's chat.
        assertEquals(0, chat.getDraftStore().count(bob));
    }

    @Test
    public void blockedUserFromTheMenuGetsNothingMore() throws Exception {
        ((Toolbar) chat.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_block_user, 0);

        ServerHarness.await(() -> {
            synchronized (server.state) {
                // Looks up the signed-in user's blocked roster under the server state's lock and
                // checks that Bob is in it.
                return server.state.findAccount(ActivityLauncher.getSingleUserId()).roster(ServerState.BLOCKED_PROFILES).ids.contains(bob);
            }
        });
        // The app's side is read on the service thread, after the server already has Bob blocked.
        ServerHarness.await(() -> onService(() -> SyncCentral.isPinned(bob)));

        // Nothing more goes to a blocked user; the text stays in the field.
        ((EditText) chat.findViewById(R.id.emojiEdit)).setText("still there?");
        chat.findViewById(R.id.imgInputActionRecord).performClick();
        // Runs the main looper so the toast is posted before its text is read.
        ShadowLooper.idleMainLooper();
        assertEquals(chat.getString(R.string.str_unblock_to_send_receive_message), ShadowToast.getTextOfLatestToast());
        // The text that could not be sent is kept in the field.
        assertEquals("still there?", ((EditText) chat.findViewById(R.id.emojiEdit)).getText().toString());
    }

    @Test
    public void unblockInTheChatTakesTheUserOffTheBlockedList() throws Exception {
        ((Toolbar) chat.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_block_user, 0);
        // The unblock button only shows once the block has taken effect in the chat.
        ServerHarness.await(() -> chat.findViewById(R.id.btn_unblock).isShown());

        chat.findViewById(R.id.btn_unblock).performClick();

        ServerHarness.await(() -> {
            synchronized (server.state) {
                return !server.state.findAccount(ActivityLauncher.getSingleUserId()).roster(ServerState.BLOCKED_PROFILES).ids.contains(bob);
            }
        });
        // Once the server has dropped Bob, the chat hides its unblock button again.
        ServerHarness.await(() -> !chat.findViewById(R.id.btn_unblock).isShown());
    }

    @Test
    public void deleteRemovesTheMessageFromTheChat() throws Exception {
        selectAndPick(R.id.magicDeleteMenu);
        // Delete asks for confirmation; the positive button removes the message from this chat
        // only.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        ServerHarness.await(() -> findText(chat.findViewById(R.id.mainList), "see you at noon") == null);
    }

    @Test
    public void deleteForEveryoneTakesTheMessageOutOfTheOtherUsersQueue() throws Exception {
        selectAndPick(R.id.magicDeleteMenu);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Ticks the delete-for-everyone choice in the dialog before confirming.
        findText(dialog.getWindow().getDecorView(), chat.getString(R.string.str_delete_for_everyone)).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Bob has not drained his queue yet: the message waits there, and is taken out.
        ServerHarness.await(() -> {
            synchronized (server.state) {
                // False while any unicast message is still in Bob's queue; true only when none is
                // left.
                for (ServerState.Queued queued : server.state.findAccount(bob).queue.items) {
                    if (queued.message instanceof QueuedMessages.Unicast) {
                        return false;
                    }
                }
                return true;
            }
        });
        // The selection bar gives way to the chat's toolbar again.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.toolbar).getVisibility());
        // The server tells the chat's devices, the sender's own too: its copy shows as deleted.
        ServerHarness.await(() -> findText(chat.findViewById(R.id.mainList), chat.getString(R.string.str_this_message_was_deleted)) != null);
    }

    @Test
    public void titleOpensTheContactInfo() throws Exception {
        chat.stackView.getTopChatFragment().toolbar.titleWrapper.performClick();

        Intent[] started = new Intent[1];
        ServerHarness.await(() -> {
            // Started intents without a component are skipped; the first one with a component is
            // kept for the asserts.
            Intent next = shadowOf(chat).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                started[0] = next;
            }
            return started[0] != null;
        });
        assertEquals(BrowserSingle.class.getName(), started[0].getComponent().getClassName());
        // Bob's id travels as the ContactId extra of the started intent.
        assertEquals(bob, ActivityLauncher.parseJidExtra(started[0], "ContactId"));
    }

    @Test
    public void clearChatFromTheMenuEmptiesTheChat() throws Exception {
        ((Toolbar) chat.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_clear_chat, 0);
        // The first choice clears the whole history.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        ServerHarness.await(() -> findText(chat.findViewById(R.id.mainList), "see you at noon") == null);
    }

    @Test
    public void muteFromTheMenuMutesTheChat() throws Exception {
        Menu menu = ((Toolbar) chat.findViewById(R.id.toolbar)).getMenu();
        assertEquals(chat.getString(R.string.str_mute), menu.findItem(R.id.menu_muteUnmute).getTitle().toString());
        menu.performIdentifierAction(R.id.menu_muteUnmute, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The title switching to Unmute marks the mute as applied; only then is the service's mute
        // setting read.
        ServerHarness.await(() -> chat.getString(R.string.str_unmute).equals(menu.findItem(R.id.menu_muteUnmute).getTitle().toString()));
        assertTrue(SyncService.INSTANCE.muteConfigCentral.isMuted(bob));

        // The item now reads Unmute, and unmutes the chat.
        menu.performIdentifierAction(R.id.menu_muteUnmute, 0);
        ServerHarness.await(() -> chat.getString(R.string.str_mute).equals(menu.findItem(R.id.menu_muteUnmute).getTitle().toString()));
        assertFalse(SyncService.INSTANCE.muteConfigCentral.isMuted(bob));
    }
}
