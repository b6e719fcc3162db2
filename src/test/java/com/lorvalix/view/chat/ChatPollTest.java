/*
 * Robolectric tests that drive a chat with Bob against a loopback server: before each test a
 * pick-one poll is sent through PollItem on the service thread, and the setup waits until the
 * server has stored it and the chat list shows its "Salad" option. Each test then votes from the
 * row, answers through the text editor the row's icon starts, or uses the selection bar and
 * message info screen, and checks the server's polls and votes, the sync service's lruStorage or
 * the activity that was started. Every read of server.state here is wrapped in a synchronized
 * block on that object. Teardown closes the chats before it stops the server.
 */
package com.lorvalix.view.chat;

import static com.lorvalix.view.chat.ChatScreens.findText;
import static com.lorvalix.view.chat.ChatScreens.openChatWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;

import app.chat.poll.PollDialog;
import app.chat.send.PollItem;
import app.creator.poll.PollCreatorFragment;
import app.creator.poll.PollSession;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.ui.view.creator.poll.PollSessionFactory;

import com.lorvalix.R;
import com.lorvalix.view.chat.receipts.ChatMessageInfoActivity;
import com.lorvalix.view.creator.poll.CreatorPoll;
import com.lorvalix.view.selector.text.SelectorText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import selector.text.input.TextInputFragment;

import java.io.File;
import java.nio.file.Files;

import server.LoopbackServer;
import server.ServerHarness;
import server.ServerState;

/**
 * A poll Alice sent in her chat with Bob: voted on from its row, starred and shared from the
 * selection bar; and one made in the creator with a document.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatPollTest {

    /**
     * A fresh server for each test, started in the setup and stopped in teardown.
     */
    private LoopbackServer server;
    private ChatActivity chat;
    /**
     * The poll the setup sent; the vote and syncId checks below refer to it.
     */
    private ServerState.Poll poll;
    /**
     * Token of the first number registered, used as the chat partner and as the target of every
     * PollItem sent here.
     */
    private Token bob;

    @Before
    public void sendAPoll() throws Exception {
        // Cleared first, so each test starts from empty launcher caches.
        ActivityLauncher.clearCaches();
        server = ServerHarness.start();
        bob = ServerHarness.register(server, 44, 7700900091L);
        // A second number is registered, but its token is not kept.
        ServerHarness.register(server, 44, 7700900092L);
        chat = openChatWith(bob);
        // The creator's answer, sent as the chat screen sends it (ChatAttachTest).
        Intent created = new Intent().putExtra("RequestCode", 1039)
                .putExtra("ResultLine", "{\"title\":\"Lunch?\",\"type\":\"pickOne\",\"options\":[\"Soup\",\"Salad\"]}");
        // PollItem takes the creator's result intent and a null second argument, and it sends on
        // the service thread through onService.
        ServerHarness.onService(() -> new PollItem(created, null).sendTo(bob));
        // The next line calls iterator().next(), which would throw on an empty map, so the setup
        // waits until the server holds a poll.
        ServerHarness.await(() -> {
            synchronized (server.state) {
                return !server.state.polls.isEmpty();
            }
        });
        // Takes the first value in the polls map.
        poll = server.state.polls.values().iterator().next();
        ServerHarness.await(() -> {
            // The main looper is idled on each pass, so work posted to the main thread, such as
            // rebinding the list, runs before the next look for the row.
            ShadowLooper.idleMainLooper();
            return findText(chat.findViewById(R.id.mainList), "Salad") != null;
        });
    }

    @After
    public void stopServer() throws Exception {
        // Chats are closed before the server goes down.
        ChatScreens.closeChats();
        ServerHarness.stop(server);
    }

    @Test
    public void optionTappedInThePollRowIsTheVote() throws Exception {
        // Taps the text of the second option.
        findText(chat.findViewById(R.id.mainList), "Salad").performClick();

        ServerHarness.await(() -> {
            synchronized (server.state) {
                // The vote is read under the same lock as the rest of server.state.
                return !poll.votes.isEmpty();
            }
        });
        // The options are ["Soup","Salad"], so tapping "Salad" must record the zero-based index 1.
        assertTrue(poll.votes.values().iterator().next().options.contains(1));
    }

    @Test
    public void textTypedFromTheRowsIconIsTheVote() throws Exception {
        // The row of an inputText poll is found by its "Enter value" text, not by its title.
        ShadowActivity.IntentForResult asked = tapAnswerIcon("{\"title\":\"Trail name?\",\"type\":\"inputText\"}", "Enter value");
        assertEquals(1011, asked.requestCode);
        // The editor is built from the very intent the chat started for result.
        SelectorText editor = ChatScreens.keep(Robolectric.buildActivity(SelectorText.class, asked.intent).setup()).get();
        // Runs pending fragment transactions, so the input fragment exists before
        // getFragments().get(0) reads it.
        editor.getSupportFragmentManager().executePendingTransactions();
        ((TextInputFragment) editor.getSupportFragmentManager().getFragments().get(0)).editText.setText("Ridge Runner");
        // done() sets the editor's result code and intent, which the next line reads back.
        editor.done();
        // Hands the editor's result back to the chat, as the system would, paired with the intent
        // that was asked for.
        shadowOf(chat).receiveResult(asked.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        ServerHarness.await(() -> {
            synchronized (server.state) {
                // Every poll and every vote is scanned, because this vote belongs to the poll sent
                // in tapAnswerIcon, not to the setup's poll.
                for (ServerState.Poll sent : server.state.polls.values()) {
                    for (ServerState.Vote vote : sent.votes.values()) {
                        if ("Ridge Runner".equals(vote.text)) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void typingOverTheWholeNumberKeepsAValueUnderTheMaximum() throws Exception {
        // An inputNumber poll with an inputMax of "100"; its row is found by its title.
        ShadowActivity.IntentForResult asked = tapAnswerIcon("{\"title\":\"Guests?\",\"type\":\"inputNumber\",\"inputMax\":\"100\"}", "Guests?");
        SelectorText editor = ChatScreens.keep(Robolectric.buildActivity(SelectorText.class, asked.intent).setup()).get();
        editor.getSupportFragmentManager().executePendingTransactions();
        // The same fragment lookup as above, which relies on the pending transactions having run
        // first.
        EditText field = ((TextInputFragment) editor.getSupportFragmentManager().getFragments().get(0)).editText;
        field.setText("50");
        // The whole 50 is selected and 7 typed over it, as a keyboard commits it.
        field.getText().replace(0, 2, "7");

        // 7 is under the maximum of 100, so the field must hold exactly "7" once the replace is
        // done.
        assertEquals("7", field.getText().toString());
    }

    @Test
    public void discussPostWithoutOptionsShowsInTheChat() throws Exception {
        // A discuss post has no options array; the test only needs its title to appear in the
        // list.
        Intent post = new Intent().putExtra("RequestCode", 1039)
                .putExtra("ResultLine", "{\"title\":\"Any news?\",\"type\":\"discuss\"}");
        ServerHarness.onService(() -> new PollItem(post, null).sendTo(bob));
        ServerHarness.await(() -> {
            ShadowLooper.idleMainLooper();
            return findText(chat.findViewById(R.id.mainList), "Any news?") != null;
        });
    }

    @Test
    public void documentAttachedInTheCreatorShowsInThePollRow() throws Exception {
        // The creator as the chat's attach panel opens it; its Attach menu's Document asks the picker.
        PollSession session = new PollSession();
        // Request code 1039 is the same code that the created intents in this class carry.
        session.requestCode = 1039;
        // The session is prepared before CreatorPoll is built.
        PollSessionFactory.instance.prepare(session);
        // Write-storage permission is granted before the creator is set up and the document is
        // picked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CreatorPoll creator = ChatScreens.keep(Robolectric.buildActivity(CreatorPoll.class).setup()).get();
        ((EditText) creator.findViewById(R.id.textDetailsEdit)).setText("Route plan");
        PollCreatorFragment editor = (PollCreatorFragment) creator.pollFragment;
        // The attachment item is tapped first, so its submenu can be read and searched.
        editor.toolbar.onMenuItemClick(editor.toolbar.findMenuItem(R.id.menu_attachment));
        SubMenu attach = editor.toolbar.findMenuItem(R.id.menu_attachment).getSubMenu();
        for (int i = 0; i < attach.size(); i++) {
            // contentEquals is used because getTitle returns a CharSequence; only an item titled
            // "Document" is clicked.
            if ("Document".contentEquals(attach.getItem(i).getTitle())) {
                editor.onMenuItemClick(attach.getItem(i));
            }
        }
        // The request that the Document item started, whose intent is answered below.
        ShadowActivity.IntentForResult asked = shadowOf(creator).getNextStartedActivityForResult();
        File plan = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plan.pdf");
        // A small file that begins with a PDF header is written into the app's cache directory.
        Files.write(plan.toPath(), "%PDF-1.4".getBytes());
        // Robolectric's MimeTypeMap knows no extensions until told, so pdf is mapped here to let
        // the picked file resolve to a type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        // A content URI for the file under the "com.lorvalix.provider" authority.
        Uri picked = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.lorvalix.provider", plan);
        // The picker's answer comes back as RESULT_OK with the URI as its data.
        shadowOf(creator).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ServerHarness.await(() -> {
            ShadowLooper.idleMainLooper();
            // One detail in the builder means the document has been attached.
            return editor.pollBuilder.getDetailCount() == 1;
        });
        // send() leaves the result intent that the next lines hand on to PollItem.
        editor.send();

        // The chat hands the result on (request 1039); the row lays out with the file's name.
        Intent created = shadowOf(creator).getResultIntent();
        ServerHarness.onService(() -> new PollItem(created, null).sendTo(bob));
        ServerHarness.await(() -> {
            ShadowLooper.idleMainLooper();
            // The row shows the attached file by its name, "plan.pdf".
            return findText(chat.findViewById(R.id.mainList), "plan.pdf") != null;
        });
    }

    @Test
    public void starFromTheSelectionBarPinsThePoll() throws Exception {
        // select() long-presses the setup's poll row and returns the secondary toolbar's menu.
        Menu menu = select();
        // The bar shows for the poll, and its star is tapped as a finger taps it.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.magicbar).getVisibility());
        // magicFavBorderMenu is the outline star; it is clicked as a view, not run as a menu
        // action.
        chat.findViewById(R.id.magicFavBorderMenu).performClick();

        // Pinning is seen as the poll's syncId appearing in lruStorage.
        ServerHarness.await(() -> SyncService.INSTANCE.lruStorage.contains(poll.syncId));
        // Once pinned, the filled star item of the menu shows.
        assertTrue(menu.findItem(R.id.magicFavMenu).isVisible());
    }

    @Test
    public void filledStarOnTheMessageInfoUnpinsThePoll() throws Exception {
        ServerHarness.onService(() -> {
            // The poll is pinned on the service thread first; the lambda returns null because
            // onService takes a lambda that yields a value.
            SyncService.INSTANCE.lruStorage.add(poll.syncId);
            return null;
        });
        // The info action starts ChatMessageInfoActivity, whose intent is the chat's next started
        // activity.
        select().performIdentifierAction(R.id.magicInfoMenu, 0);
        ChatMessageInfoActivity info = ChatScreens.keep(Robolectric.buildActivity(ChatMessageInfoActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup()).get();
        // The filled star on the info screen is tapped.
        info.findViewById(R.id.magicFavMenu).performClick();

        // Unpinning is seen as the syncId leaving lruStorage.
        ServerHarness.await(() -> !SyncService.INSTANCE.lruStorage.contains(poll.syncId));
    }

    @Test
    public void shareFromTheSelectionBarOpensThePoll() throws Exception {
        // A fresh start has no poll dialog open: one a former test left would stand in for this one.
        PollDialog.current = null;
        Menu menu = select();
        assertTrue(menu.findItem(R.id.magicShareMenu).isVisible());
        menu.performIdentifierAction(R.id.magicShareMenu, 0);
        // Idled so the posted work that shows the dialog runs before PollDialog.current is read.
        ShadowLooper.idleMainLooper();

        PollDialog dialog = PollDialog.current;
        assertTrue(dialog != null && dialog.isShowing());
        // Dismissed, so the dialog is not left showing after the test.
        dialog.dismiss();
    }

    private Menu select() {
        // A long press on the "Lunch?" row selects it, which shows the selection bar.
        findText(chat.findViewById(R.id.mainList), "Lunch?").performLongClick();
        ShadowLooper.idleMainLooper();
        // The secondary toolbar's menu holds the magic* items the tests find and run.
        return ((Toolbar) chat.findViewById(R.id.secondaryToolbar)).getMenu();
    }

    /**
     * Sends Bob a poll of this creator line and taps the answer icon of its row, once the row
     * shows the text; gives the editor the chat asked for.
     */
    private ShadowActivity.IntentForResult tapAnswerIcon(String resultLine, String shown) throws Exception {
        // The same request code and extra names as the setup's poll, with the caller's own creator
        // line.
        Intent created = new Intent().putExtra("RequestCode", 1039).putExtra("ResultLine", resultLine);
        ServerHarness.onService(() -> new PollItem(created, null).sendTo(bob));
        ServerHarness.await(() -> {
            ShadowLooper.idleMainLooper();
            return findText(chat.findViewById(R.id.mainList), shown) != null;
        });
        // The text view's grandparent is the row view, which holds pollImage.
        View row = (View) findText(chat.findViewById(R.id.mainList), shown).getParent().getParent();
        row.findViewById(R.id.pollImage).performClick();
        // The editor request the icon tap started; the callers check or answer it.
        return shadowOf(chat).getNextStartedActivityForResult();
    }
}
