/*
 * End-to-end tests of the deep-link screen against a loopback server. The first test puts a group
 * with an invite code into the server state, opens the screen with that code, waits for the
 * group's name and the Join button, then taps it and checks the signed-in account became a member.
 * The second sends a post, has the invite screen produce its link, opens the deep-link screen with
 * that link and checks that Browse opens the same post. Every test registers and signs in first,
 * signs out at the end and stops the server in a finally block.
 */
package com.lorvalix.view.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import app.chat.send.PollItem;
import app.sync.chat.SyncChatClient;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.acceptor.invite.InviteLinkActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import server.LoopbackServer;
import server.ServerHarness;
import server.ServerState;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkActivityTest {

    @Before
    public void freshInstall() {
        // Cleared before each test so stored state from another test cannot change which account
        // signs in or what the screens show.
        ActivityLauncher.clearCaches();
    }

    @Test
    public void aGroupInviteLinkShowsTheGroupAndJoinsIt() throws Exception {
        // Each test starts its own server; the finally block stops it even when an assertion
        // fails.
        LoopbackServer server = ServerHarness.start();
        try {
            // The returned token is the account the client then signs in as; the membership check
            // below looks for it.
            Token me = ServerHarness.register(server, 43, 6641234567L);
            SyncChatClient client = ServerHarness.signIn();
            ServerState.Chat group;
            // The server's state is shared with its own threads, so every read and write here
            // holds its lock.
            synchronized (server.state) {
                group = new ServerState.Chat(server.state.newId('1'));
                group.name = "Hikers";
                group.created = group.updateTime = server.state.now();
                group.inviteCode = "hikers123456";
                server.state.chats.put(group.id, group);
                // inviteLinks maps the invite code to the chat's id, which is how the code given
                // to the screen finds this group.
                server.state.inviteLinks.put(group.inviteCode, group.id);
            }

            Intent link = new Intent(RuntimeEnvironment.getApplication(), DeepLinkActivity.class)
                    .putExtra("DeepLinkToken", "hikers123456");
            DeepLinkActivity activity = Robolectric.buildActivity(DeepLinkActivity.class, link).setup().get();
            // A started screen reconnects the chat socket; the lookup starts 300 ms later.
            ShadowLooper.idleMainLooper();
            ServerHarness.onService(() -> null);
            ServerHarness.await(SyncService.INSTANCE.syncChatClient::isReady);
            String join = activity.getString(R.string.str_join_group);
            // Each poll advances the main looper clock by 100 ms, so the delayed lookup and the
            // server reply are handled; it ends once the positive button reads the Join group
            // string.
            ServerHarness.await(() -> {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                return join.equals(activity.positiveButton.getText().toString());
            });
            assertEquals("Hikers", ((TextView) activity.findViewById(R.id.topLeft)).getText().toString());

            // Joining finishes the screen, and only then is the server checked for the new member,
            // under its lock.
            activity.positiveButton.performClick();
            ServerHarness.await(activity::isFinishing);
            synchronized (server.state) {
                assertTrue(group.members.contains(me));
            }
            // Signed out before the finally block stops the server, so the client does not outlive
            // it.
            ServerHarness.signOut(client);
        } finally {
            ServerHarness.stop(server);
        }
    }

    @Test
    public void aSharedPostsLinkShowsThePostToBrowse() throws Exception {
        LoopbackServer server = ServerHarness.start();
        try {
            // Two accounts: the post is sent to bob, whose token is its recipient.
            Token bob = ServerHarness.register(server, 44, 7700900093L);
            ServerHarness.register(server, 43, 6641234568L);
            SyncChatClient client = ServerHarness.signIn();
            // A post sent as the chat screen sends it (ChatPollTest).
            Intent created = new Intent().putExtra("RequestCode", 1039)
                    .putExtra("ResultLine", "{\"title\":\"Lunch?\",\"type\":\"pickOne\",\"options\":[\"Soup\",\"Salad\"]}");
            ServerHarness.onService(() -> new PollItem(created, null).sendTo(bob));
            // Sending runs on the service, so the test waits until the server has recorded a poll.
            ServerHarness.await(() -> {
                synchronized (server.state) {
                    return !server.state.polls.isEmpty();
                }
            });
            Token post;
            synchronized (server.state) {
                // Only one post was sent, so the first key of the server's poll map is its token.
                post = server.state.polls.keySet().iterator().next();
            }

            // The poll dialog's share opens the invite screen for the post.
            Intent share = new Intent(RuntimeEnvironment.getApplication(), InviteLinkActivity.class);
            // The post's token goes in encoded, under the ChatId extra the invite screen reads.
            ActivityLauncher.putEncodedUserExtra(share, "ChatId", post);
            ActivityController<InviteLinkActivity> screen = Robolectric.buildActivity(InviteLinkActivity.class, share).setup();
            TextView link = screen.get().findViewById(R.id.txtLink);
            // The link is filled in once the server answers, so the test waits for non-empty text.
            ServerHarness.await(() -> link.getText().length() > 0);
            // Send link hands the post's invite text, link and all, to the chat picker.
            screen.get().findViewById(R.id.sendLink).performClick();
            String[] texts = Shadows.shadowOf(screen.get()).getNextStartedActivity().getStringArrayExtra("Params");
            // The picker receives the invite text, which must end with the exact link shown.
            assertTrue(texts[0].endsWith(link.getText().toString()));
            // The invite screen is closed before the deep-link screen opens, so only one screen is
            // left running.
            screen.pause().stop().destroy();

            Intent open = new Intent(RuntimeEnvironment.getApplication(), DeepLinkActivity.class)
                    .putExtra("DeepLinkToken", link.getText().toString());
            DeepLinkActivity activity = Robolectric.buildActivity(DeepLinkActivity.class, open).setup().get();
            // Moves the clock past the 300 ms delay before the lookup.
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            String browse = activity.getString(R.string.str_browse_post);
            // The post is drawn, then captured as the preview's picture 900 ms later.
            ServerHarness.await(() -> {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                // The label turns to the Browse post string once the preview is done, so the loop
                // keeps advancing the clock 100 ms at a time until then.
                return browse.equals(activity.positiveButton.getText().toString());
            });
            activity.positiveButton.performClick();
            // Tapping Browse puts the post's id as a PollId string on the screen's intent;
            // decoded, it must equal the token the server gave the post.
            assertEquals(post, ActivityLauncher.pollIdFromString(activity.getIntent().getStringExtra("PollId")));
            ServerHarness.signOut(client);
        } finally {
            ServerHarness.stop(server);
        }
    }
}
