/*
 * Runs against the loopback server. The server loads a template file as a post queued in its Forms
 * channel. A newly registered user then follows the channel, opens the post from the chat list and
 * answers the form, and the test checks the vote the server records for that user. openPost must
 * run before sendForm because it sets the post id, the follower token and the chat's result
 * request that sendForm answers. The second test also scans the server console to make sure that
 * an answer covering two rows goes out as one vote.
 */
package app.form;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import app.chat.store.ChatMessage;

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
import server.ServerHarness;
import server.ServerState;

/**
 * A new follower of the server's channel "Forms" sees the template post queued there before it
 * followed (the post's message comes from the server's own user, and a follower is no host), and
 * answers its form.
 */
@RunWith(RobolectricTestRunner.class)
public class FormsChannelTest {

    private LoopbackServer server;
    private ActivityController<ChatActivity> controller;
    private ActivityController<SelectorForm> opened;
    /**
     * The chat's request to open the form. sendForm returns the form's result against this same
     * intent.
     */
    private ShadowActivity.IntentForResult started;
    /**
     * Set by openPost and used by the waits to look up the follower's vote on the post.
     */
    private Token follower, postId;

    @Before
    public void startServer() throws Exception {
        ActivityLauncher.clearCaches();
        server = ServerHarness.start();
    }

    @After
    public void stopServer() throws Exception {
        // The chat is torn down only if openPost got as far as building it.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Signs the app's client out before the server stops.
        ServerHarness.signOut(SyncService.INSTANCE.syncChatClient);
        ServerHarness.stop(server);
    }

    @Test
    public void followerSeesThePostQueuedBeforeItFollowed() throws Exception {
        SelectorForm form = openPost("stubs/forms/site-visit.json", "Site visit", "Customer\n");
        FormScreenTest.findEdit(form.getWindow().getDecorView(), "Enter value").setText("Bob Stone");
        sendForm();
        ServerHarness.await(() -> {
            // The vote is read under a lock on the server state. It is null until the follower's
            // vote arrives.
            synchronized (server.state) {
                ServerState.Vote vote = server.state.polls.get(postId).votes.get(follower);
                return vote != null && vote.values.toString().contains("Bob Stone");
            }
        });
    }

    @Test
    public void twoSectionRowsAreSentAsOneVote() throws Exception {
        SelectorForm form = openPost("stubs/forms/stock.json", "Stock count", "Item 1\n");
        View pager = form.findViewById(R.id.viewPager);
        // A tap on a row's header shows its cells, above those of a row below it.
        for (String row : new String[] {"Item 2", "Item 1"}) {
            ((View) FormPagesTest.findText(pager, row).getParent().getParent()).performClick();
            ShadowLooper.idleMainLooper();
            FormSectionRowsTest.layout(form);
            FormAdvancedSearchTest.firstEdit(pager).setText(row.equals("Item 1") ? "Bolts" : "Nuts");
        }
        sendForm();
        ServerHarness.await(() -> {
            synchronized (server.state) {
                ServerState.Vote vote = server.state.polls.get(postId).votes.get(follower);
                return vote != null && vote.values.toString().contains("Nuts") && vote.values.toString().contains("Bolts");
            }
        });
        // No vote of the first row alone goes out before both.
        List<String> votes = new ArrayList<>();
        // The console is copied to an array before the scan. Only lines containing " voted on "
        // are counted.
        for (String line : server.console.toArray(new String[0])) {
            if (line.contains(" voted on ")) {
                votes.add(line);
            }
        }
        // Exactly one vote line is expected, so the two rows must not each produce a vote of their
        // own.
        assertEquals(votes.toString(), 1, votes.size());
    }

    /**
     * A new follower of "Forms", posted with the template file, sees the post queued before it
     * followed and taps the line of its form that shows the text, which opens the form.
     */
    private SelectorForm openPost(String file, String title, String line) throws Exception {
        // Taking the first key of chats and polls relies on the freshly started server holding
        // only this one channel and this one post.
        server.loadTemplates(new File(file));
        Token forms = server.state.chats.keySet().iterator().next();
        postId = server.state.polls.keySet().iterator().next();
        // The follower is registered and signed in on this device only after the post is queued.
        follower = ServerHarness.register(server, 44, 7700900043L);
        ServerHarness.signIn();
        // Follow, as BrowserChannels' Follow does.
        ServerHarness.onService(() -> {
            ActivityLauncher.queuePollSync(1L, forms, false);
            return null;
        });
        ServerHarness.await(() -> SyncService.INSTANCE.contacts.findContact(forms) != null);
        // The post queued before the follow is drained and stored (it names the host's device),
        ServerHarness.await(() -> postIds(forms).contains(postId.toString()));
        // its poll is fetched (v1/pollGet2), and the follower's chat shows its row.
        ServerHarness.await(() -> ActivityLauncher.loadPoll(postId) != null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        ActivityLauncher.putEncodedUserExtra(intent, "ChatId", forms);
        // The chat is opened by its id through an encoded user extra, and its list must show the
        // template's title before a line can be tapped.
        controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        RecyclerView list = controller.get().findViewById(R.id.mainList);
        ServerHarness.await(() -> FormPagesTest.findText(list, title) != null);
        // A tap on a line of the post opens its form.
        FormPagesTest.findText(list, line).performClick();
        // The tap starts the form for a result. That recorded intent is used to build the form
        // activity.
        started = shadowOf(controller.get()).getNextStartedActivityForResult();
        opened = Robolectric.buildActivity(SelectorForm.class, started.intent).setup();
        return opened.get();
    }

    /** The form's OK; its answer goes back to the chat, which sends it as the follower's vote. */
    private void sendForm() {
        SelectorForm form = opened.get();
        form.findViewById(R.id.menu_main_action).performClick();
        ShadowLooper.idleMainLooper();
        // The chat receives the form's result intent as if the form had returned it normally, and
        // this is what makes the chat send the vote.
        shadowOf(controller.get()).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        opened.pause().stop().destroy();
    }

    /**
     * Runs on the service thread and collects the contentKey of every group-40 message on the
     * chat's first page. Any failure is rethrown as an AssertionError, so the method can sit
     * inside await conditions.
     */
    static List<String> postIds(Token chatId) {
        try {
            return ServerHarness.onService(() -> {
                List<String> ids = new ArrayList<>();
                for (ChatMessage message : SyncService.INSTANCE.messages.store.loadChatPage(chatId, 0L)) {
                    if (message.group == 40) {
                        ids.add(message.contentKey);
                    }
                }
                return ids;
            });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
