/*
 * Checks that the group and channel creators hand back results which, passed to
 * SyncCentral.createChatFromIntent, make the server create a chat with the right name, members and
 * admins. It also checks that a second group with the same name is created. Each test starts a
 * fresh server, registers Bob and then Ann, and signs in. In every test, Ann rather than Bob is
 * expected among the admins. Teardown destroys any creator that was built, then signs out and
 * stops the server.
 */
package com.lorvalix.view.creator.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import app.sync.chat.SyncChatClient;
import app.sync2.SyncCentral;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.lorvalix.R;
import com.lorvalix.view.creator.channel.CreatorChannel;

import server.LoopbackServer;
import server.ServerHarness;
import server.ServerState;

@RunWith(RobolectricTestRunner.class)
public class CreatorGroupTest {

    private LoopbackServer server;
    private SyncChatClient client;
    private Token bob;
    private Token ann;
    private ActivityController<?> screen;

    @Before
    public void signIn() throws Exception {
        ActivityLauncher.clearCaches();
        server = ServerHarness.start();
        bob = ServerHarness.register(server, 43, 6641000001L);
        ann = ServerHarness.register(server, 43, 6641000002L);
        client = ServerHarness.signIn();
    }

    @After
    public void stopServer() throws Exception {
        // screen stays null when a test builds no creator, as in the same-name test.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        ServerHarness.signOut(client);
        ServerHarness.stop(server);
    }

    @Test
    public void groupMadeInTheCreatorHasThePickedMembers() throws Exception {
        // As the member selector opens the creator (request 1017) with the picked contacts.
        Intent intent = new Intent();
        // The picked contacts are stored in encoded form under the Selection key.
        ActivityLauncher.putEncodedUsersExtra(intent, "Selection", new Token[]{bob});
        // Assigning screen inside the expression lets teardown destroy the creator even if a later
        // assertion fails.
        CreatorGroup creator = (CreatorGroup) (screen = Robolectric.buildActivity(CreatorGroup.class, intent).setup()).get();
        creator.updateTitle("Hikers");
        creator.done();
        assertEquals(Activity.RESULT_OK, shadowOf(creator).getResultCode());

        // The main screen hands the result on (MainPagerAdapter.handleResult).
        SyncCentral.createChatFromIntent(shadowOf(creator).getResultIntent(), false);
        // The boolean passed above is false here and true in the channel test, matching the kind
        // of chat each test expects. The creation completes asynchronously, so the server's chat
        // map is polled under its lock.
        ServerHarness.await(() -> {
            synchronized (server.state) {
                return !server.state.chats.isEmpty();
            }
        });
        // The only chat on the server is taken, since this test creates exactly one.
        ServerState.Chat group = server.state.chats.values().iterator().next();
        assertEquals("Hikers", group.name);
        // The picked contact becomes a member and Ann becomes an admin.
        assertTrue(!group.isChannel() && group.members.contains(bob) && group.admins.contains(ann));
    }

    @Test
    public void channelMadeInTheCreatorHasThePickedHosts() throws Exception {
        // As the main screen opens it (request 1018). No Edit item here: "Select hosts" outside an
        // info screen would hand back the result at once (hosts are added in the channel info).
        CreatorChannel creator = (CreatorChannel) (screen = Robolectric.buildActivity(CreatorChannel.class).setup()).get();
        assertFalse(creator.getToolbar().toolbar.getMenu().findItem(R.id.menu_edit).isVisible());
        // Hosts are supplied directly through addContacts rather than through a picker screen.
        creator.addContacts(new Token[]{bob});
        creator.updateTitle("Alpine News");
        creator.done();
        assertEquals(Activity.RESULT_OK, shadowOf(creator).getResultCode());

        // true is passed for a channel, where the group test passes false.
        SyncCentral.createChatFromIntent(shadowOf(creator).getResultIntent(), true);
        ServerHarness.await(() -> {
            synchronized (server.state) {
                return !server.state.chats.isEmpty();
            }
        });
        ServerState.Chat channel = server.state.chats.values().iterator().next();
        assertEquals("Alpine News", channel.name);
        // In a channel, the picked contact becomes an admin beside Ann, not a plain member.
        assertTrue(channel.isChannel() && channel.admins.contains(bob) && channel.admins.contains(ann));
    }

    @Test
    public void secondGroupOfTheSameNameIsCreatedToo() throws Exception {
        // The result intent is built by hand with Name and Singles extras, so no creator screen is
        // involved.
        Intent created = new Intent().putExtra("Name", "Hikers");
        ActivityLauncher.putEncodedUsersExtra(created, "Singles", new Token[]{bob});
        SyncCentral.createChatFromIntent(created, false);
        ServerHarness.await(() -> {
            synchronized (server.state) {
                return server.state.chats.size() == 1;
            }
        });
        // The user taps create again once the first create is over: till its task has left the
        // queue, the queue drops a create of the same name (same task key).
        ServerHarness.await(ServerHarness::syncsOver);

        // The same intent is sent again; the count has to reach two, so the server must keep both
        // chats despite the shared name.
        SyncCentral.createChatFromIntent(created, false);
        ServerHarness.await(() -> {
            synchronized (server.state) {
                return server.state.chats.size() == 2;
            }
        });
    }
}
