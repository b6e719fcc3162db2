package app.form;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import app.chat.store.ChatMessage;

import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.chat.ChatActivity;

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

import server.LoopbackServer;
import server.ServerHarness;

/**
 * A new follower of the server's channel "Forms" sees the template post queued there before it
 * followed (the post's message comes from the server's own user, and a follower is no host).
 */
@RunWith(RobolectricTestRunner.class)
public class FormsChannelTest {

    private LoopbackServer server;

    @Before
    public void startServer() throws Exception {
        ActivityLauncher.clearCaches();
        server = ServerHarness.start();
        server.loadTemplates(new File("stubs/forms/site-visit.json"));
    }

    @After
    public void stopServer() throws Exception {
        ServerHarness.stop(server);
    }

    @Test
    public void followerSeesThePostQueuedBeforeItFollowed() throws Exception {
        Token forms = server.state.chats.keySet().iterator().next();
        String postId = server.state.polls.keySet().iterator().next().toString();
        ServerHarness.register(server, 44, 7700900043L);
        ServerHarness.signIn();
        // Follow, as BrowserChannels' Follow does.
        ServerHarness.onService(() -> {
            ActivityLauncher.queuePollSync(1L, forms, false);
            return null;
        });
        ServerHarness.await(() -> SyncService.INSTANCE.contacts.findContact(forms) != null);
        // The post queued before the follow is drained and stored (it names the host's device),
        ServerHarness.await(() -> postIds(forms).contains(postId));
        // and the follower's chat lists it after the day's separator.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        ActivityLauncher.putEncodedUserExtra(intent, "ChatId", forms);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        RecyclerView list = chat.findViewById(R.id.mainList);
        ServerHarness.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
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
