/*
 * Robolectric tests that run the chat screen against a loopback server started fresh for each
 * test. The first test sends a text, forwards it through the contact selector, and checks that the
 * server queues the same text for the chosen contact. The second test seeds a form post from an
 * enterprise into a group, signs in, and forwards the post through the chat's forward dialog. It
 * then waits for the group's server queue to grow. Setup clears launcher caches before starting
 * the server, and teardown closes chats before stopping it, so no test inherits screens or server
 * state from another.
 */
package com.lorvalix.view.chat;

import static com.lorvalix.view.chat.ChatScreens.awaitSentTo;
import static com.lorvalix.view.chat.ChatScreens.findText;
import static com.lorvalix.view.chat.ChatScreens.openChatWith;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;

import app.enterprise.EnterpriseCentral;
import app.form.mapping.FieldTypes;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.selector.main.SelectorMain;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.LoopbackServer;
import server.QueuedMessages;
import server.ServerHarness;
import server.ServerState;

@RunWith(RobolectricTestRunner.class)
public class ChatForwardTest {

    private LoopbackServer server;

    @Before
    public void startServer() throws Exception {
        // Launcher caches are cleared before the server starts, so values cached by an earlier
        // test do not carry into this one.
        ActivityLauncher.clearCaches();
        server = ServerHarness.start();
        // The permissions are granted on the shadowed application up front, so the screens under
        // test pass their runtime permission checks without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopServer() throws Exception {
        ChatScreens.closeChats();
        ServerHarness.stop(server);
    }

    @Test
    public void forwardedMessageReachesThePickedContact() throws Exception {
        Token bob = ServerHarness.register(server, 44, 7700900061L);
        Token carol = ServerHarness.register(server, 44, 7700900062L);
        // The third number is registered last and its token is not kept, because it is not a chat
        // partner in this test.
        ServerHarness.register(server, 44, 7700900063L);
        ChatActivity chat = openChatWith(bob, carol);
        ((EditText) chat.findViewById(R.id.emojiEdit)).setText("lunch at one?");
        // With text in the field, this button sends it; awaitSentTo then blocks until the server
        // holds a message queued for Bob.
        chat.findViewById(R.id.imgInputActionRecord).performClick();
        awaitSentTo(server, bob);
        // The list fills asynchronously, so the test waits for the row here; otherwise findText
        // would return null on the next line.
        ServerHarness.await(() -> findText(chat.findViewById(R.id.mainList), "lunch at one?") != null);
        // A long-click selects the message and brings up the secondary toolbar, whose forward item
        // starts the selector.
        findText(chat.findViewById(R.id.mainList), "lunch at one?").performLongClick();
        ((Toolbar) chat.findViewById(R.id.secondaryToolbar)).getMenu().performIdentifierAction(R.id.magicForwardMenu, 0);

        // The forward intent is captured from the shadow instead of being launched. It is then
        // replayed into a SelectorMain built and set up here.
        Intent forward = shadowOf(chat).getNextStartedActivity();
        ActivityController<SelectorMain> picker = ChatScreens.keep(Robolectric.buildActivity(SelectorMain.class, forward).setup());
        SelectorMain selector = picker.get();
        // findText returns the text view inside the row. Climbing until the parent is the
        // RecyclerView yields the row itself, which holds the checkbox and the click handling.
        View row = findText(selector.findViewById(R.id.mainList), "+44 7700900062");
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        // The picked row is ticked and Carol's chip shows above the list.
        assertEquals(true, ((CheckBox) row.findViewById(R.id.checkbox)).isChecked());
        // Exactly one chip shows that the click selected Carol alone.
        assertEquals(1, selector.selectedChips.getChildCount());
        assertEquals(true, selector.selectedChips.isShown());
        selector.findViewById(R.id.fab).performClick();
        // Carol's chat opens over Bob's, whose selection has ended.
        assertEquals(1, chat.getDraftStore().count(bob));
        // The intent the selector started is fed to the existing ChatActivity instead of building
        // a second one.
        chat.onNewIntent(shadowOf(selector).getNextStartedActivity());
        assertEquals(0, chat.getDraftStore().count(bob));
        // The forward is posted to run once the selector has closed and the chat opened.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);

        // The forwarded copy keeps the original content: the same type number that typed texts are
        // queued with, and the same UTF-8 body.
        QueuedMessages.Unicast forwarded = awaitSentTo(server, carol);
        assertEquals(32, forwarded.messageType);
        assertEquals("lunch at one?", new String(forwarded.body, StandardCharsets.UTF_8));
    }

    @Test
    public void postOfTheEnterpriseGoesToTheGroupPickedInTheForwardDialog() throws Exception {
        // The stubs are read by relative path, so the test must run from a working directory that
        // contains the stubs folder.
        server.loadTemplates(new File("stubs/forms/site-visit.json"));
        server.loadEnterprises(new File("stubs/enterprise/acme.json"));
        Token ann = ServerHarness.register(server, 43, 6641234567L);
        // The test takes whichever enterprise the key iterator yields first, and that enterprise's
        // first chat, as the group.
        Token acme = server.state.enterprises.keySet().iterator().next();
        Token team = server.state.enterprises.get(acme).chats.get(0);
        // Ann's "Site visit" post in the group "Field team", as her form screen sends it there.
        ServerState.Chat group;
        // Every read and write of server.state in these tests holds its monitor, because the
        // server touches the same state from its own threads.
        synchronized (server.state) {
            group = server.state.chats.get(team);
            ServerState.Template form = server.state.templates.values().iterator().next();
            ServerState.Poll post = new ServerState.Poll(server.state.newId('4'));
            post.owner = ann;
            post.kind = FieldTypes.questionTypes.backward.get("mix");
            post.evraLioId = form.id;
            post.json = form.json;
            post.title = form.name;
            post.multicastId = team;
            post.enterpriseId = acme;
            // Creation time and sequence get one clock value, which is also the timestamp of the
            // queued message.
            post.creationTime = post.sequence = server.state.now();
            server.state.polls.put(post.syncId, post);
            // The queued body names the poll by kind and sync id. The poll is put into state.polls
            // first, so it already exists when the message is seen.
            group.queue.add(new QueuedMessages.Multicast((byte) 40, ann, ServerHarness.deviceOf(server, ann), 1L, (byte) 0,
                    post.creationTime, QueuedMessages.pollBody(post.kind, post.syncId), null, null));
        }
        // Sign-in happens only after seeding, so the first sync already finds the post in the
        // group.
        ServerHarness.signIn();
        EnterpriseCentral enterprises = SyncService.INSTANCE.enterpriseCentral;
        // The group's own data too: a chat opened before the app knows its group loads no messages.
        ServerHarness.await(() -> enterprises.getFacetFor(acme) != null && enterprises.getFacetFor(acme).enterpriseInfo != null
                && SyncService.INSTANCE.contacts.findContact(team) != null);
        // updateChat is called only once the enterprise info and the group contact are known,
        // matching the condition waited on just above.
        enterprises.updateChat(acme);
        ChatActivity chat = ChatScreens.openChat(team);
        // The forward button becomes visible only once the post has loaded into the chat.
        ServerHarness.await(() -> {
            View button = chat.findViewById(R.id.btnForward);
            return button != null && button.getVisibility() == View.VISIBLE;
        });

        chat.findViewById(R.id.btnForward).performClick();
        // Idling the looper lets the dialog posted by the click be created before getLatestDialog
        // reads it.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.radioButton).performClick();
        dialog.findViewById(R.id.btnOk).performClick();

        // The seeded post took the group queue's first offset, so an offset of 2 means the
        // forwarded copy was queued after it.
        ServerHarness.await(() -> {
            synchronized (server.state) {
                return group.queue.lastOffset == 2;
            }
        });
    }
}
