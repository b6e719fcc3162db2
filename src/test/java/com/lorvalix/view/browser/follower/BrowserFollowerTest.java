/*
 * Tests a channel's follower list against a loopback server, where the signed-in user hosts a
 * channel that the account in bob follows. It covers the host removing that follower, the
 * restriction picker returning picked followers by phone number, and a follower in the user's
 * contacts being listed under Contacts. channelFollowedByBob creates the channel through the
 * service and adds the follower directly on the server. openFollowers asks the channel's info
 * screen for its followers and returns the BrowserFollower intent the app starts in reply.
 */
package com.lorvalix.view.browser.follower;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.db.roster.RosterFilter;
import app.sync.chat.SyncChatClient;
import app.sync.request.ChannelFollowersRequest;
import app.sync.request.GroupCreateRpc;
import app.sync.request.RpcManager;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.view.browser.channel.BrowserChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import server.LoopbackServer;
import server.ServerHarness;
import server.ServerState;

@RunWith(RobolectricTestRunner.class)
public class BrowserFollowerTest {

    private LoopbackServer server;
    private SyncChatClient client;
    /**
     * The first registered account, which the tests make a follower.
     */
    private Token bob;
    private ActivityController<BrowserFollower> screen;

    @Before
    public void signIn() throws Exception {
        ActivityLauncher.clearCaches();
        server = ServerHarness.start();
        bob = ServerHarness.register(server, 43, 6642000001L);
        ServerHarness.register(server, 43, 6642000002L);
        client = ServerHarness.signIn();
    }

    @After
    public void stopServer() throws Exception {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        ServerHarness.signOut(client);
        ServerHarness.stop(server);
    }

    @Test
    public void hostRemovesAFollowerFromTheChannel() throws Exception {
        ServerState.Chat channel = channelFollowedByBob();
        Intent followers = openFollowers(channel);

        BrowserFollower browser = (screen = Robolectric.buildActivity(BrowserFollower.class, followers).setup()).get();
        RecyclerView list = browser.adapter.recyclerView;
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // Rows in order: the Contacts header, the user's own row, the Everyone else header and the
        // follower's number.
        assertEquals("Contacts|You|Everyone else|+43 6642000001|", texts(list));
        list.getChildAt(1).performClick();
        // Two rows are tapped, yet only one ends up selected, so the tap on the user's own row
        // adds nothing.
        list.getChildAt(3).performClick();
        assertEquals(1, browser.adapter.selection.size());

        // Removes the selected follower; the server must drop it, the list must shrink to two
        // items and no removal may stay pending.
        browser.deleteItem();
        ServerHarness.await(() -> {
            synchronized (server.state) {
                return !channel.members.contains(bob);
            }
        });
        ServerHarness.await(() -> browser.adapter.getItemCount() == 2);
        assertTrue(browser.followers.pendingItems.isEmpty());
    }

    @Test
    public void followersPickedForARestrictionComeBackByNumber() throws Exception {
        ServerState.Chat channel = channelFollowedByBob();
        // The browser is opened and closed at once only to load the followers.
        Robolectric.buildActivity(BrowserFollower.class, openFollowers(channel)).setup().pause().stop().destroy();

        // The followers just loaded are the ones the restriction picker shows.
        Intent pick = new Intent();
        // The restriction picker is told which channel by its SyncId extra.
        ActivityLauncher.putEncodedUserExtra(pick, "SyncId", channel.id);
        ActivityController<RestrictFollowersActivity> controller = Robolectric.buildActivity(RestrictFollowersActivity.class, pick).setup();
        RestrictFollowersActivity restrict = controller.get();
        RecyclerView list = restrict.adapter.recyclerView;
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // The fifth child is the follower's row; done() returns the picks as phone numbers.
        list.getChildAt(4).performClick();
        restrict.done();

        assertEquals(Activity.RESULT_OK, shadowOf(restrict).getResultCode());
        assertArrayEquals(new String[]{"+43 6642000001"}, shadowOf(restrict).getResultIntent().getStringArrayExtra("PhoneNumbers"));
        controller.pause().stop().destroy();
    }

    @Test
    public void aFollowerInTheUsersContactsIsListedUnderContacts() throws Exception {
        ServerState.Chat channel = channelFollowedByBob();
        ServerState.Account self = server.state.findAccount(ActivityLauncher.getSingleUserId());
        synchronized (server.state) {
            // Adds the follower to the user's contacts roster on the server and pushes the change
            // to the app.
            self.roster(ServerState.CONTACTS).ids.add(bob);
            server.chat.rosterChanged(self, ServerState.CONTACTS);
        }
        // Waits until the filter returned by getSet((byte) 63) reports isBlocked true for the
        // follower, before the list is opened.
        ServerHarness.await(() -> ((RosterFilter) ActivityLauncher.getSet((byte) 63)).isBlocked(bob));

        RecyclerView list = (screen = Robolectric.buildActivity(BrowserFollower.class, openFollowers(channel)).setup()).get().adapter.recyclerView;
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // The follower now sits under Contacts, and the Everyone else header is gone.
        assertEquals("Contacts|You|+43 6642000001|", texts(list));
    }

    private ServerState.Chat channelFollowedByBob() throws Exception {
        ServerHarness.onService(() -> {
            new GroupCreateRpc(RpcManager.allocateId(), "Alpine News", null, null, null, true, null, new Token[0], false).send();
            return null;
        });
        ServerHarness.await(() -> {
            synchronized (server.state) {
                return !server.state.chats.isEmpty();
            }
        });
        ServerState.Chat channel = server.state.chats.values().iterator().next();
        synchronized (server.state) {
            // The follower is added on the server directly, with no request from the app.
            channel.members.add(bob);
        }
        return channel;
    }

    private Intent openFollowers(ServerState.Chat channel) throws Exception {
        // The channel's info screen asks for its followers, as its follower-count row does.
        Intent info = ServerHarness.infoIntent(channel.id);
        ActivityController<BrowserChannel> infoScreen = Robolectric.buildActivity(BrowserChannel.class, info).setup();
        BrowserChannel channelInfo = infoScreen.get();
        ServerHarness.onService(() -> {
            // Sent with the info screen's activity id, so the reply opens the follower browser
            // from that screen.
            new ChannelFollowersRequest(channelInfo.getActivityId(), channel.id).send();
            return null;
        });
        Intent followers = awaitStarted(channelInfo, BrowserFollower.class);
        infoScreen.pause().stop().destroy();
        return followers;
    }

    /**
     * Each poll drains every started intent and keeps the last one for the wanted class; the
     * others are dropped.
     */
    private static Intent awaitStarted(android.app.Activity activity, Class<?> screen) throws InterruptedException {
        Intent[] found = new Intent[1];
        ServerHarness.await(() -> {
            for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The non-empty texts of the rows, in order. */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Empty TextViews are skipped, and each text is followed by '|', so the expected strings
        // end with one.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
