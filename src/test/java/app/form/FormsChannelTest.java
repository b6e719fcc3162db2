package app.form;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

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

    @Before
    public void startServer() throws Exception {
        ActivityLauncher.clearCaches();
        server = ServerHarness.start();
        server.loadTemplates(new File("stubs/forms/site-visit.json"));
    }

    @After
    public void stopServer() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        ServerHarness.signOut(SyncService.INSTANCE.syncChatClient);
        ServerHarness.stop(server);
    }

    @Test
    public void followerSeesThePostQueuedBeforeItFollowed() throws Exception {
        Token forms = server.state.chats.keySet().iterator().next();
        String postId = server.state.polls.keySet().iterator().next().toString();
        Token follower = ServerHarness.register(server, 44, 7700900043L);
        ServerHarness.signIn();
        // Follow, as BrowserChannels' Follow does.
        ServerHarness.onService(() -> {
            ActivityLauncher.queuePollSync(1L, forms, false);
            return null;
        });
        ServerHarness.await(() -> SyncService.INSTANCE.contacts.findContact(forms) != null);
        // The post queued before the follow is drained and stored (it names the host's device),
        ServerHarness.await(() -> postIds(forms).contains(postId));
        // its poll is fetched (v1/pollGet2), and the follower's chat shows its row.
        ServerHarness.await(() -> ActivityLauncher.loadPoll(Token.parseTokenOrNull(postId)) != null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        ActivityLauncher.putEncodedUserExtra(intent, "ChatId", forms);
        controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        RecyclerView list = controller.get().findViewById(R.id.mainList);
        ServerHarness.await(() -> FormPagesTest.findText(list, "Site visit") != null);
        // A tap on a page of the post opens its form; the answer goes to the server as the follower's vote.
        ChatActivity chat = controller.get();
        FormPagesTest.findText(list, "Customer\n").performClick();
        ShadowActivity.IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
        ActivityController<SelectorForm> opened = Robolectric.buildActivity(SelectorForm.class, started.intent).setup();
        SelectorForm form = opened.get();
        FormScreenTest.findEdit(form.getWindow().getDecorView(), "Enter value").setText("Bob Stone");
        form.findViewById(R.id.menu_main_action).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(chat).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        opened.pause().stop().destroy();
        ServerHarness.await(() -> {
            synchronized (server.state) {
                ServerState.Vote vote = server.state.polls.get(Token.parseTokenOrNull(postId)).votes.get(follower);
                return vote != null && vote.values.toString().contains("Bob Stone");
            }
        });
    }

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
