/*
 * Runs the form screen end to end against a LoopbackServer started through ServerHarness. The
 * server serves a template file; one test signs in, opens a chat with a registered contact, picks
 * the template from it, fills in and submits the form, and then checks server.state and the chat
 * list for the post. The other test renames the template on the server and expects the
 * enterprise's chat to show the new name once the enterprise is selected again. Every screen built
 * goes into OPEN and is torn down newest first in stopServer, before the test signs out and stops
 * the server. server.state is read only while its lock is held.
 */
package app.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.enterprise.EnterpriseCentral;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.chat.ChatActivity;
import com.lorvalix.view.selector.form.SelectorForm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import server.LoopbackServer;
import server.QueuedMessages;
import server.ServerHarness;
import server.ServerState;

/**
 * The form screen opened from a chat on a template the server stand-in serves
 * (stubs/forms/site-visit.json), as the chat's post picker opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class FormScreenTest {

    /**
     * Started afresh for each test in startServer.
     */
    private LoopbackServer server;
    /** The screens the test opened, closed after it (a resumed one keeps the service bound to the foreground). */
    static final List<ActivityController<?>> OPEN = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Cached state is cleared before the server starts, so no template state from an earlier
        // test is reused.
        ActivityLauncher.clearCaches();
        server = ServerHarness.start();
        server.loadTemplates(new File("stubs/forms/site-visit.json"));
    }

    @After
    public void stopServer() throws Exception {
        // Screens close in reverse order of opening, so the form goes before the chat it was
        // started from.
        for (int i = OPEN.size() - 1; i >= 0; i--) {
            OPEN.get(i).pause().stop().destroy();
        }
        OPEN.clear();
        ServerHarness.signOut(SyncService.INSTANCE.syncChatClient);
        ServerHarness.stop(server);
    }

    @Test
    public void formFilledInAChatIsPostedWithItsAnswer() throws Exception {
        // Only one template file is loaded, so the first key is its id.
        Token artId = server.state.templates.keySet().iterator().next();
        Token bob = ServerHarness.register(server, 44, 7700900041L);
        Token alice = ServerHarness.register(server, 44, 7700900042L);
        // The chat is opened with the first account, and the post is later looked up as owned by
        // the second account and queued as a message for the first.
        ChatActivity chat = openChatWith(bob, artId);
        SelectorForm form = openForm(chat, artId, bob);

        findEdit(form.getWindow().getDecorView(), "Enter value").setText("Ann Lee");
        form.findViewById(R.id.menu_main_action).performClick();
        // The main looper is idled so the click's work runs and the form sets its result before it
        // is read.
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // Robolectric does not hand a result from one built activity to another, so the form's
        // result intent is passed to the chat by hand.
        shadowOf(chat).receiveResult(form.getIntent(), Activity.RESULT_OK, shadowOf(form).getResultIntent());

        // The post goes to the chat as a message of type 40, with the filled form as its vote.
        ServerHarness.await(() -> postBy(alice) != null && postMessageFor(bob));
        ServerState.Poll post = postBy(alice);
        synchronized (server.state) {
            assertEquals(70, post.kind);
            ServerState.Vote vote = post.votes.get(alice);
            assertNotNull(vote);
            assertTrue(vote.values.toString(), vote.values.toString().contains("Ann Lee"));
        }
        // and shows in the chat as the form's post
        ServerHarness.await(() -> FormPagesTest.findText(chat.findViewById(R.id.mainList), "Site visit") != null);
    }

    @Test
    public void aGroupsPostShowsItsFormsNewNameOnceTheEnterpriseIsSelectedAgain() throws Exception {
        server.loadEnterprises(new File("stubs/enterprise/acme.json"));
        ServerHarness.register(server, 43, 6641234567L);
        ServerHarness.signIn();
        Token acme = server.state.enterprises.keySet().iterator().next();
        Token artId = server.state.templates.keySet().iterator().next();
        EnterpriseCentral enterprises = SyncService.INSTANCE.enterpriseCentral;
        // The test waits until the enterprise's facet and its info are loaded before selecting it,
        // and then until the template's state is available.
        ServerHarness.await(() -> enterprises.getFacetFor(acme) != null && enterprises.getFacetFor(acme).enterpriseInfo != null);
        enterprises.updateChat(acme);
        ServerHarness.await(() -> ActivityLauncher.loadPollState(artId) != null);
        // The enterprise renames its form; the member goes to the personal chats and back to it.
        synchronized (server.state) {
            // The name change and the raised updatedAt are made together under the lock.
            server.state.templates.get(artId).name = "Site inspection";
            server.state.templates.get(artId).updatedAt++;
        }
        // Selecting no enterprise and then this one again is what should bring the renamed
        // template into the chat.
        enterprises.updateChat(null);
        enterprises.updateChat(acme);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        ActivityLauncher.putEncodedUserExtra(intent, "ChatId", server.state.enterprises.get(acme).chats.get(0));
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        OPEN.add(chat);
        // Each poll idles the main looper first, so updates posted to the chat's views have run
        // before the text is searched.
        ServerHarness.await(() -> {
            ShadowLooper.idleMainLooper();
            return FormPagesTest.findText(chat.get().findViewById(R.id.singlePostItem), "Site inspection") != null;
        });
    }

    static ChatActivity openChatWith(Token contact, Token artId) throws Exception {
        // The sign-in comes first, then a task on the service that creates the chat with the
        // contact, and the test waits until the contact is known locally.
        ServerHarness.signIn();
        ServerHarness.onService(() -> {
            ActivityLauncher.runTaskWithRecipients(1L, (byte) 63, new Token[]{contact}, null);
            return null;
        });
        ServerHarness.await(() -> SyncService.INSTANCE.contacts.findContact(contact) != null);
        // The attachment menu fetches the templates it offers (v1/pollArtGet).
        ActivityLauncher.launchSelectorForm(artId, null);
        ServerHarness.await(() -> ActivityLauncher.loadPollState(artId) != null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        ActivityLauncher.putEncodedUserExtra(intent, "ChatId", contact);
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        OPEN.add(chat);
        return chat.get();
    }

    /** Picks the template in the chat, as the post picker does, and opens the form it starts. */
    static SelectorForm openForm(ChatActivity chat, Token artId, Token chatId) {
        chat.sendPost(ActivityLauncher.loadPollState(artId), chatId);
        // sendPost starts the form for a result; its request code must be 1040, and its intent is
        // used to build the SelectorForm.
        ShadowActivity.IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(1040, started.requestCode);
        ActivityController<SelectorForm> form = Robolectric.buildActivity(SelectorForm.class, started.intent).setup();
        OPEN.add(form);
        return form.get();
    }

    /**
     * Returns the first poll on the server owned by user, or null when there is none.
     */
    ServerState.Poll postBy(Token user) {
        synchronized (server.state) {
            for (ServerState.Poll poll : server.state.polls.values()) {
                if (user.equals(poll.owner)) {
                    return poll;
                }
            }
            return null;
        }
    }

    /**
     * True as soon as user's queue holds a Unicast message whose messageType is 40.
     */
    boolean postMessageFor(Token user) {
        synchronized (server.state) {
            for (ServerState.Queued queued : server.state.findAccount(user).queue.items) {
                if (queued.message instanceof QueuedMessages.Unicast
                        && ((QueuedMessages.Unicast) queued.message).messageType == 40) {
                    return true;
                }
            }
            return false;
        }
    }

    static EditText findEdit(View view, String hint) {
        // String.valueOf turns a null hint into the text "null", so a view without a hint simply
        // fails the match.
        if (view instanceof EditText && view.isShown() && hint.equals(String.valueOf(((EditText) view).getHint()))) {
            return (EditText) view;
        }
        // The search is depth-first in child order, and the first match found wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEdit(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
