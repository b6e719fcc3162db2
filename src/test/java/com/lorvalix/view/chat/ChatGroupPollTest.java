/*
 * Tests in Robolectric, against a fresh loopback server, that a poll sent into a newly made group
 * is drawn in the chat and that tapping its title starts the votes browser. The group is created
 * inline the way ChatGroupMenuTest's helper does it, but after an explicit sign-in. The poll is
 * sent as a PollItem built from a result intent. The test then drains the chat's started intents
 * until one targets BrowserPollVotes.
 */
package com.lorvalix.view.chat;

import static com.lorvalix.view.chat.ChatScreens.findText;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.chat.send.PollItem;
import app.sync2.SyncCentral;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.browser.reports.votes.BrowserPollVotes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import server.LoopbackServer;
import server.ServerHarness;

/**
 * A poll sent in a group Alice made with Bob: it shows in the group's chat, and its title opens
 * the votes report.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatGroupPollTest {

    private LoopbackServer server;

    @Before
    public void startServer() throws Exception {
        ActivityLauncher.clearCaches();
        server = ServerHarness.start();
    }

    @After
    public void stopServer() throws Exception {
        ChatScreens.closeChats();
        ServerHarness.stop(server);
    }

    @Test
    public void pollTitleInTheGroupChatOpensTheVotes() throws Exception {
        Token bob = ServerHarness.register(server, 44, 7700900095L);
        ServerHarness.register(server, 44, 7700900096L);
        ServerHarness.signIn();
        // The name and encoded members mirror the creator screen's result.
        Intent created = new Intent().putExtra("Name", "Hikers");
        ActivityLauncher.putEncodedUsersExtra(created, "Singles", new Token[]{bob});
        SyncCentral.createChatFromIntent(created, false);
        ServerHarness.await(() -> {
            synchronized (server.state) {
                return !server.state.chats.isEmpty();
            }
        });
        // Taking the first key assumes the new group is the server's only chat.
        Token group = server.state.chats.keySet().iterator().next();
        ServerHarness.await(() -> SyncCentral.getChatHandler(group) != null);
        ChatActivity chat = ChatScreens.openChat(group);

        // The creator's answer, sent as the chat screen sends it (ChatAttachTest).
        Intent poll = new Intent().putExtra("RequestCode", 1039)
                .putExtra("ResultLine", "{\"title\":\"Lunch?\",\"type\":\"pickOne\",\"options\":[\"Soup\",\"Salad\"]}");
        // Built from the intent above with no second argument, and sent to the group on the
        // service thread.
        ServerHarness.onService(() -> new PollItem(poll, null).sendTo(group));
        // The main looper is idled inside each poll so posted UI work runs. The wait ends once an
        // option, "Salad", is in the list.
        ServerHarness.await(() -> {
            ShadowLooper.idleMainLooper();
            return findText(chat.findViewById(R.id.mainList), "Salad") != null;
        });

        findText(chat.findViewById(R.id.mainList), "Lunch?").performClick();
        // A one-element array lets the lambda keep the intent it finds.
        Intent[] browser = new Intent[1];
        ServerHarness.await(() -> {
            ShadowLooper.idleMainLooper();
            // Each pass drains every started intent and keeps one aimed at the votes browser. Any
            // other started activity is skipped, so order does not matter.
            for (Intent i; (i = shadowOf(chat).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(BrowserPollVotes.class.getName())) {
                    browser[0] = i;
                }
            }
            return browser[0] != null;
        });
        assertEquals(BrowserPollVotes.class.getName(), browser[0].getComponent().getClassName());
    }
}
