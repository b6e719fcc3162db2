/*
 * Checks the channel browser against a loopback server. One test opens it from the main screen's
 * floating button and checks that only offered channels are listed under their section. The other
 * searches for a channel and follows it from its card's popup menu. Before gives each test a
 * cleared ChannelBrowser singleton, a fresh server and a signed-in user. After destroys the
 * browser kept in screen, if a test opened one, then signs out and stops the server.
 */
package com.lorvalix.view.browser.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.browser.channels.ChannelBrowser;
import app.sync.chat.SyncChatClient;
import app.sync.request.GroupCreateRpc;
import app.sync.request.RpcManager;
import app.sync2.SyncCentral;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.creator.channel.CreatorChannel;
import com.lorvalix.view.main.MainActivity;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import server.LoopbackServer;
import server.ServerHarness;
import server.ServerState;

@RunWith(RobolectricTestRunner.class)
public class BrowserChannelsTest {

    private LoopbackServer server;
    private SyncChatClient client;
    /**
     * Set only by tests that open the browser, so After can tear it down; it stays null otherwise.
     */
    private ActivityController<BrowserChannels> screen;

    @Before
    public void signIn() throws Exception {
        ActivityLauncher.clearCaches();
        // Clears the singleton so getInstance() cannot hand this test a browser, with its items,
        // left by an earlier one.
        ChannelBrowser.instance = null;
        server = ServerHarness.start();
        ServerHarness.register(server, 33, 612340001L);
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
    public void theChannelsTabButtonOpensTheBrowserWithTheChannelsBySection() throws Exception {
        ServerHarness.onService(() -> {
            // This channel, made through the service, is the one expected in the browser below.
            new GroupCreateRpc(RpcManager.allocateId(), "Alpine News", null, null, null, true, null, new Token[0], false).send();
            return null;
        });
        // A channel made in the creator is private (followed by invitation only): not offered.
        ActivityController<CreatorChannel> creator = Robolectric.buildActivity(CreatorChannel.class).setup();
        creator.get().updateTitle("Own Notes");
        creator.get().done();
        // Hands the creator's result intent to the app as the creator's caller would, which
        // creates the private channel.
        SyncCentral.createChatFromIntent(shadowOf(creator.get()).getResultIntent(), true);
        creator.pause().stop().destroy();
        // The loop body is empty on purpose: each call removes one started intent, so the loop
        // ends once the queue is drained and the main screen's start can be seen alone.
        while (shadowOf(creator.get()).getNextStartedActivity() != null) {
            // What the creator started is no part of the main screen's tap.
        }
        // Two chats on the server: the channel sent above and the creator's private one.
        ServerHarness.await(() -> {
            synchronized (server.state) {
                return server.state.chats.size() == 2;
            }
        });

        // The main screen opens on its Channels tab, whose button asks for the channels to browse.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ActivityLauncher.permissionsFor(1));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Taps within a second of the clock's start are ignored, as repeated ones.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        main.get().findViewById(R.id.fab).performClick();
        // Each poll runs the main looper's pending work, so the tap's posted start can happen;
        // peek leaves the intent queued for the next line to take.
        ServerHarness.await(() -> {
            ShadowLooper.idleMainLooper();
            return shadowOf(main.get()).peekNextStartedActivity() != null;
        });
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(BrowserChannels.class.getName(), next.getComponent().getClassName());

        // Stored in the field so After destroys this screen.
        BrowserChannels activity = (screen = Robolectric.buildActivity(BrowserChannels.class, next).setup()).get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.measure(0, 0);
        // Measuring and laying out makes the RecyclerView bind its rows; without a layout it has
        // no children and texts() would find nothing.
        list.layout(0, 0, 1080, 1920);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, activity.findViewById(R.id.emptyView).getVisibility());
        // A single adapter item holds both the section title and the channel name, so the section
        // carries its channels within one row.
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(texts(list).contains("Channels"));
        assertTrue(texts(list).contains("Alpine News"));
        assertFalse(texts(list).contains("Own Notes"));
        // The main screen is torn down here because After handles only the browser.
        main.pause().stop().destroy();
    }

    @Test
    public void searchFindsAChannelAndItsPopupFollowsIt() throws Exception {
        ServerState.Chat channel;
        // The channel is written straight into server state under its lock; the signed-in user is
        // not among its members.
        synchronized (server.state) {
            // Another user's channel, which this user does not follow yet.
            Token bob = server.state.newId('0');
            channel = new ServerState.Chat(server.state.newId('2'));
            channel.name = "Peak News";
            channel.createdBy = bob;
            channel.created = channel.updateTime = channel.membersTime = server.state.now();
            channel.admins.add(bob);
            channel.members.add(bob);
            server.state.chats.put(channel.id, channel);
        }
        ServerHarness.onService(() -> {
            ActivityLauncher.executeForId(RpcManager.allocateId());
            return null;
        });
        // The browser's items must be loaded before the screen opens, so search has channels to
        // match.
        ServerHarness.await(() -> !ChannelBrowser.getInstance().currentItems.isEmpty());

        BrowserChannels activity = (screen = Robolectric.buildActivity(BrowserChannels.class).setup()).get();
        // The toolbar's search offers the channels whose name holds the query.
        activity.getToolbar().toolbar.getMenu().performIdentifierAction(R.id.menu_search, 0);
        activity.getToolbar().searchView.setQuery("peak", false);
        ShadowLooper.idleMainLooper();
        android.support.v4.widget.CursorAdapter found = activity.getToolbar().searchView.getSuggestionsAdapter();
        assertEquals(1, found.getCount());
        // Inflates the first suggestion, with the list only as a parent for layout parameters.
        View suggestion = found.getView(0, null, list(activity));
        assertEquals("Peak News", ((TextView) suggestion.findViewById(R.id.channelTitle)).getText().toString());

        RecyclerView list = list(activity);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        ShadowLooper.idleMainLooper();
        View card = ServerHarness.findText(list, "Peak News");
        // Climbs from the title until the parent is a RecyclerView other than the outer list,
        // which stops at the card inside the nested row list.
        while (!(card.getParent() instanceof RecyclerView) || card.getParent() == list) {
            card = (View) card.getParent();
        }
        card.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Follow", popup.getMenu().getItem(1).getTitle().toString());
        // The listener is called directly with the second item; the popup's own click handling is
        // not used.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1));

        // Two members: the creator and now the signed-in user.
        ServerHarness.await(() -> {
            synchronized (server.state) {
                return channel.members.size() == 2;
            }
        });
    }

    private static RecyclerView list(BrowserChannels activity) {
        return activity.findViewById(R.id.recyclerView);
    }

    /**
     * Collects every TextView's text depth-first, one per line, so contains() can check what the
     * list shows.
     */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(texts(group.getChildAt(i)));
            }
        }
        return out.toString();
    }
}
