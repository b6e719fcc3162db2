/*
 * Robolectric tests of the main screen and what it opens, each starting as a registered user with
 * stored ids, a name and permissions. Screen-only tests check routing and tabs, and the rest run
 * against a loopback server: phone-book refresh, install referrers and links, the Recent, Channels
 * and Pins tabs, row menus, search, staying online while a chat opens, and the drawer's QR
 * sign-in. Server tests register accounts, sign in, drive the screen, wait with
 * ServerHarness.await for work on the service and server, then destroy the screens, sign out and
 * stop the server. pickAndConfirm and recentChatWith are shared steps; read fetches portal pages.
 */
package com.lorvalix.view.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import app.browser.viewholder.ListItemHolder;
import app.chat.adapter.PinsFragment;
import app.chat.send.PollItem;
import app.endpoint.Endpoints;
import app.library.tree.SearchableItem;
import app.library.tree.SourcedItem;
import app.main.tabs.ChatTabAdapter;
import app.main.tabs.MainPagerAdapter;
import app.model.ref.Version;
import app.sync.chat.SyncChatClient;
import app.sync.chat.SyncChatHandler;
import app.sync.task.TogglePinTask;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.browser.single.TorriFenSingle;
import com.lorvalix.view.chat.ChatActivity;
import com.lorvalix.view.login.LauncherActivity;
import com.lorvalix.view.selector.contact.ContactSelector;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.HttpHosts;
import server.LoopbackServer;
import server.PhoneDirectoryTest;
import server.ServerHarness;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void registeredUser() {
        // Caches are cleared first, then filled anew, so every test starts with the same
        // registered user.
        ActivityLauncher.clearCaches();
        // The permissions for 1 and the stored ids, flag and name together make the launcher route
        // to the main screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ActivityLauncher.permissionsFor(1));
        ActivityLauncher.getPollStore().putStringCommit("SingleId", "0me1");
        ActivityLauncher.getPollStore().putStringCommit("DeviceId", "dev1");
        ActivityLauncher.getPrefStore().putBoolean2("PrefRegUserDetail", true);
        ActivityLauncher.getFavoriteCache().putStringCommit("Name", "Asha");
    }

    /** Picks the item of the open menu that is titled so, and confirms the question it asks. */
    public static void pickAndConfirm(Context context, int title) {
        // The latest dialog is the open menu; its items are compared by their text with the
        // resolved title string.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int item = 0;
        while (!context.getString(title).equals(items.getAdapter().getItem(item).toString())) {
            item++;
        }
        // Picking the item raises a confirmation dialog; idling the main looper lets it show, so
        // the latest dialog is then the question whose positive button is pressed.
        items.performItemClick(null, item, 0);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aRegisteredUserOpensTheMainScreenOnItsChannelsTab() {
        // Started with no intent data, a registered user's launcher starts the main screen.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // The main screen is built from the launcher's own intent, as the platform would start it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();

        // Three tabs, and the one shown first is CHANNELS; moving the pager to RECENT_CHAT must
        // change the tab reported as current.
        assertEquals(3, main.tabController.getCount());
        assertEquals(MainPagerAdapter.TabType.CHANNELS, main.tabController.tabTypeAt(main.tabController.getCurrentPosition()));
        main.tabController.pager.setCurrentItem(main.tabController.indexOfTab(MainPagerAdapter.TabType.RECENT_CHAT));
        assertEquals(MainPagerAdapter.TabType.RECENT_CHAT, main.tabController.tabTypeAt(main.tabController.getCurrentPosition()));
    }

    @Test
    public void theFabOnTheRecentTabOpensTheContactSelector() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.tabController.pager.setCurrentItem(main.tabController.indexOfTab(MainPagerAdapter.TabType.RECENT_CHAT));

        // On the Recent tab the floating button starts the contact selector.
        main.findViewById(R.id.fab).performClick();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactSelector.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void theRefreshItemSyncsThePhoneBookWithTheServer() throws Exception {
        LoopbackServer server = ServerHarness.start();
        try {
            Token me = ServerHarness.register(server, 44, 7700900301L);
            SyncChatClient client = ServerHarness.signIn();
            // The permissions for 1027 are granted as well, and the contacts provider is replaced
            // by an address book whose numbers the test sets.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ActivityLauncher.permissionsFor(1027));
            Robolectric.setupContentProvider(PhoneDirectoryTest.AddressBook.class, ContactsContract.AUTHORITY);
            // The phone book starts empty, so the first sync sends no numbers.
            PhoneDirectoryTest.AddressBook.numbers = new String[0];
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            // The screen's own query on resume goes first; the item's query is dropped while it is pending.
            ServerHarness.await(() -> SyncService.INSTANCE.downloadQueue.sequence.get() > 0 && ServerHarness.syncsOver());

            // The user adds a contact to the phone book, then taps Refresh.
            PhoneDirectoryTest.AddressBook.numbers = new String[]{"+44 7700 900302"};
            // Refresh is fired through the toolbar menu as a tap would be; the book now holds one
            // new number.
            screen.get().getToolbar().getMenu().performIdentifierAction(R.id.menu_refresh, 0);

            ServerHarness.await(() -> ShadowToast.showedToast("Contacts updated"));
            // The number typed as +44 7700 900302 must reach the server as the single entry
            // Version(44, 7700900302), and nothing else.
            assertEquals(Collections.singleton(new Version(44, 7700900302L)), server.state.findAccount(me).phoneDir);
            screen.pause().stop().destroy();
            ServerHarness.signOut(client);
        } finally {
            ServerHarness.stop(server);
        }
    }

    @Test
    public void theStoresInstallReferrerOpensTheLinkScreenFromTheMainScreen() {
        Context app = RuntimeEnvironment.getApplication();
        // A campaign tag is no link code and is not kept; a code is kept for the main screen.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=store"));
        ShadowLooper.idleMainLooper();
        // Nothing was stored for the campaign tag.
        assertNull(ActivityLauncher.getPrefStore().getString2("PrefReferrerCode"));
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "abc123"));
        // A bare code is stored as the referrer code.
        ShadowLooper.idleMainLooper();

        // Opening the main screen with the stored code starts the deep-link screen with it as
        // DeepLinkToken.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent preview = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(DeepLinkActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("abc123", preview.getStringExtra("DeepLinkToken"));
        main.pause().stop().destroy();
        // The stored code is cleared so it cannot send a later main screen to the link screen.
        ActivityLauncher.getPrefStore().putStringCommit("PrefReferrerCode", null);
    }

    @Test
    public void aLinkOpensTheMainScreenAndFromItTheLinkScreen() {
        // The link's path segment, abc123, rides on the launcher's next intent and from the main
        // screen on to the deep-link screen.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://deep.msgbridge.example:8443/abc123"));
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, link).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals("abc123", next.getStringExtra("DeepLinkToken"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Intent preview = shadowOf(main).getNextStartedActivity();
        assertEquals(DeepLinkActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("abc123", preview.getStringExtra("DeepLinkToken"));
    }

    @Test
    public void aChatWithAMessageIsListedOnTheRecentTabWithItAndItsTimeAndItsRowMenuDeletesIt() throws Exception {
        LoopbackServer server = ServerHarness.start();
        try {
            Token bob = ServerHarness.register(server, 44, 7700900201L);
            ServerHarness.register(server, 44, 7700900202L);
            SyncChatClient client = ServerHarness.signIn();
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity main = screen.get();
            // Returns the laid-out list once bob's chat with its message is its one row.
            RecyclerView list = recentChatWith(main, bob);
            // The row shows the last message, once loaded, and its time.
            ServerHarness.await(() -> {
                // Laid out on every poll, so rows bound after the message loads become children
                // whose text can be found.
                list.layout(0, 0, 480, 800);
                return ServerHarness.findText(list, "hi") != null;
            });
            // The time is shown in the row's topRight view, so it must not be empty.
            assertFalse(((ListItemHolder) list.getChildViewHolder(list.getChildAt(0))).topRight.getText().toString().isEmpty());

            list.getChildAt(0).performLongClick();
            // The row's long-press flash (300 ms) passes while the menu is open, as for a user.
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            pickAndConfirm(main, R.string.str_delete_chat);
            // Deleting the chat empties the Recent tab.
            ServerHarness.await(() -> main.tabController.recentChatsView.getItemCount() == 0);
            screen.pause().stop().destroy();
            ServerHarness.signOut(client);
        } finally {
            ServerHarness.stop(server);
        }
    }

    @Test
    public void aRowsPhotoOpensTheChatsInfoScreenWithItsMediaStrip() throws Exception {
        LoopbackServer server = ServerHarness.start();
        try {
            Token bob = ServerHarness.register(server, 44, 7700900209L);
            ServerHarness.register(server, 44, 7700900210L);
            SyncChatClient client = ServerHarness.signIn();
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity main = screen.get();
            // Tapping the row's photo starts the info screen, which happens off the test thread,
            // so the test waits for a started activity.
            recentChatWith(main, bob).getChildAt(0).findViewById(R.id.photo).performClick();

            ServerHarness.await(() -> shadowOf(main).peekNextStartedActivity() != null);
            ActivityController<TorriFenSingle> info = Robolectric.buildActivity(TorriFenSingle.class,
                    shadowOf(main).getNextStartedActivity()).setup();
            // The info screen built from that intent must be about bob.
            assertEquals(bob, info.get().contact);
            info.pause().stop().destroy();
            screen.pause().stop().destroy();
            ServerHarness.signOut(client);
        } finally {
            ServerHarness.stop(server);
        }
    }

    /** Bob, a contact, with a message: his chat is the one row of the Recent tab, laid out. */
    private static RecyclerView recentChatWith(MainActivity main, Token bob) throws Exception {
        // Subscribing to bob runs on the service; the wait ends once he is in the contacts.
        ServerHarness.onService(() -> {
            SyncChatHandler.subscribe(bob);
            return null;
        });
        ServerHarness.await(() -> SyncService.INSTANCE.contacts.findContact(bob) != null);
        main.tabController.pager.setCurrentItem(main.tabController.indexOfTab(MainPagerAdapter.TabType.RECENT_CHAT));
        ChatTabAdapter recents = main.tabController.recentChatsView;
        // A message hi from the signed-in user to bob puts his chat on the Recent tab.
        ServerHarness.onService(() -> SyncService.INSTANCE.messages.createMessage(bob, (byte) 32, (byte) 0,
                "hi".getBytes(), null, ActivityLauncher.getSingleUserId(), null));
        ServerHarness.await(() -> recents.getItemCount() == 1);
        // Measured and laid out at 480 by 800 so that getChildAt(0) returns the row's view.
        recents.recyclerView.measure(0, 0);
        recents.recyclerView.layout(0, 0, 480, 800);
        return recents.recyclerView;
    }

    @Test
    public void theUserStaysOnlineWhenTheMainScreenOpensAChat() throws Exception {
        LoopbackServer server = ServerHarness.start();
        try {
            Token bob = ServerHarness.register(server, 44, 7700900203L);
            ServerHarness.register(server, 44, 7700900204L);
            SyncChatClient client = ServerHarness.signIn();
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            // Asks the main screen to open bob's chat; the started intent is what the chat screen
            // is built from.
            ActivityLauncher.openChat(screen.get(), bob, false, false);
            // As the platform orders it: the main screen pauses, the chat comes up, then the main screen stops.
            screen.pause();
            // Empty tasks on the service after each step, before needsOnline is checked.
            ServerHarness.onService(() -> null);
            ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                    shadowOf(screen.get()).getNextStartedActivity()).setup();
            screen.stop();
            ServerHarness.onService(() -> null);
            // With the chat screen up, the client must still want to stay online though the main
            // screen stopped.
            assertFalse(client.needsOnline);
            chat.pause().stop().destroy();
            screen.destroy();
            ServerHarness.signOut(client);
        } finally {
            ServerHarness.stop(server);
        }
    }

    @Test
    public void aChannelMadeFromTheCreateChannelItemIsListedOnTheChannelsTabAndFollowsItsRename() throws Exception {
        LoopbackServer server = ServerHarness.start();
        try {
            ServerHarness.register(server, 44, 7700900208L);
            SyncChatClient client = ServerHarness.signIn();
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity main = screen.get();
            // Create channel starts the creator screen; its result, a name, is handed back as if
            // the user finished it.
            main.getToolbar().getMenu().performIdentifierAction(R.id.menu_create_channel_text_menu, 0);
            Intent creator = shadowOf(main).getNextStartedActivity();

            shadowOf(main).receiveResult(creator, Activity.RESULT_OK, new Intent().putExtra("Name", "Alpine News"));

            ChatTabAdapter channels = main.tabController.channelsView;
            ServerHarness.await(() -> channels.getItemCount() == 1);
            // The first row's source token is the new channel's id on the server.
            Token channel = ((SourcedItem) channels.getSelectableItem(0)).getSource();
            // Renamed on another device of its admin: the server pushes the channel's data, and the tab follows.
            synchronized (server.state) {
                // The rename happens in server state under its lock, then the server pushes the
                // channel to the client.
                server.state.findChat(channel).name = "Alpine Daily";
                server.state.findChat(channel).updateTime = server.state.now();
                server.chat.pushContact(channel);
            }
            // The row's label must follow to the new name.
            ServerHarness.await(() -> "Alpine Daily".equals(((SearchableItem) channels.dataSource.getItem(0)).label));
            screen.pause().stop().destroy();
            ServerHarness.signOut(client);
        } finally {
            ServerHarness.stop(server);
        }
    }

    @Test
    public void theSearchItemNarrowsTheRecentTabToTheNameTyped() throws Exception {
        LoopbackServer server = ServerHarness.start();
        try {
            Token bob = ServerHarness.register(server, 44, 7700900205L);
            Token carol = ServerHarness.register(server, 44, 7700900206L);
            ServerHarness.register(server, 44, 7700900207L);
            synchronized (server.state) {
                // Only the names set here are typed in the search, so car matches Carol but not
                // Bob.
                server.state.findAccount(bob).name = "Bob";
                server.state.findAccount(carol).name = "Carol";
            }
            SyncChatClient client = ServerHarness.signIn();
            ServerHarness.onService(() -> {
                SyncChatHandler.subscribe(bob);
                SyncChatHandler.subscribe(carol);
                return null;
            });
            ServerHarness.await(() -> SyncService.INSTANCE.contacts.findContact(bob) != null
                    && SyncService.INSTANCE.contacts.findContact(carol) != null);
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity main = screen.get();
            main.tabController.pager.setCurrentItem(main.tabController.indexOfTab(MainPagerAdapter.TabType.RECENT_CHAT));
            ChatTabAdapter recents = main.tabController.recentChatsView;
            // One message to each contact puts both chats on the Recent tab; the lambda returns
            // the second message.
            ServerHarness.onService(() -> {
                SyncService.INSTANCE.messages.createMessage(bob, (byte) 32, (byte) 0, "hi".getBytes(), null, ActivityLauncher.getSingleUserId(), null);
                return SyncService.INSTANCE.messages.createMessage(carol, (byte) 32, (byte) 0, "hi".getBytes(), null, ActivityLauncher.getSingleUserId(), null);
            });
            ServerHarness.await(() -> recents.getItemCount() == 2);

            main.getToolbar().getMenu().performIdentifierAction(R.id.menu_search, 0);
            // Typing car narrows the Recent tab to one row, Carol's.
            main.getToolbar().getSearchText().setText("car");

            ServerHarness.await(() -> recents.getItemCount() == 1);
            assertEquals(carol, ((SourcedItem) recents.getSelectableItem(0)).getSource());
            screen.pause().stop().destroy();
            ServerHarness.signOut(client);
        } finally {
            ServerHarness.stop(server);
        }
    }

    @Test
    public void aPinnedPostIsListedOnThePinsTabAndItsRowMenuUnpinsIt() throws Exception {
        LoopbackServer server = ServerHarness.start();
        try {
            Token bob = ServerHarness.register(server, 44, 7700900203L);
            ServerHarness.register(server, 44, 7700900204L);
            SyncChatClient client = ServerHarness.signIn();
            ServerHarness.onService(() -> {
                SyncChatHandler.subscribe(bob);
                return null;
            });
            ServerHarness.await(() -> SyncService.INSTANCE.contacts.findContact(bob) != null);
            // A discussion post with no options, sent to bob.
            Intent post = new Intent().putExtra("RequestCode", 1039)
                    .putExtra("ResultLine", "{\"title\":\"Any news?\",\"type\":\"discuss\"}");
            ServerHarness.onService(() -> new PollItem(post, null).sendTo(bob));
            ServerHarness.await(() -> {
                synchronized (server.state) {
                    return !server.state.polls.isEmpty();
                }
            });
            Token poll = server.state.polls.values().iterator().next().syncId;
            // Starred as the chat's selection bar stars it (ChatPollTest).
            SyncService.postNormal("PollUtils.favoritePoll", new TogglePinTask(poll));
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity main = screen.get();
            main.tabController.pager.setCurrentItem(main.tabController.indexOfTab(MainPagerAdapter.TabType.PIN));
            PinsFragment pins = main.tabController.pinsView;
            ServerHarness.await(() -> pins.getItemCount() == 1);

            // Laid out so that the row exists as a child to long-press.
            pins.recyclerView.measure(0, 0);
            pins.recyclerView.layout(0, 0, 480, 800);
            pins.recyclerView.getChildAt(0).performLongClick();
            // The row's selected flash ends 300 ms after the press, before a user picks from the menu.
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            // The row menu's first item must be Unpin; picking it asks for confirmation, and
            // accepting it empties the tab.
            assertEquals(main.getString(R.string.str_unpin_chat), items.getAdapter().getItem(0).toString());
            items.performItemClick(null, 0, 0);
            ShadowLooper.idleMainLooper();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ServerHarness.await(() -> pins.getItemCount() == 0);
            screen.pause().stop().destroy();
            ServerHarness.signOut(client);
        } finally {
            ServerHarness.stop(server);
        }
    }

    @Test
    public void theDrawersQrButtonSignsInTheWebPageWithItsCodeOnce() throws Exception {
        LoopbackServer server = ServerHarness.start();
        try {
            ServerHarness.register(server, 44, 7700900305L);
            SyncChatClient client = ServerHarness.signIn();
            // The portal's web page shows the code its QR holds.
            String page = read(HttpHosts.WEB_SIGN_IN);
            // Keeps only the digits after (drawer, QR): in the page, with (?s) letting the match
            // span lines; a page with (drawer, QR): 4821 gives 4821.
            String code = page.replaceAll("(?s).*\\(drawer, QR\\): (\\d+).*", "$1");
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity main = screen.get();
            // The same code is scanned twice: first sign-in succeeds, then the code is refused as
            // invalid, so it works once.
            for (String answer : new String[]{main.getString(R.string.str_signin_successful), main.getString(R.string.str_invalid_qr_code)}) {
                // Toasts are reset each round so the check sees only this round's answer.
                ShadowToast.reset();
                main.findViewById(R.id.btnDrawerQrCode).performClick();
                ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
                // The scanner's result is handed back with the code under SCAN_RESULT, as a
                // scanner app would return it.
                shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
                ServerHarness.await(() -> ShadowToast.showedToast(answer));
            }
            // Asking the portal about the code afterwards shows the page as signed in.
            assertTrue(read(HttpHosts.WEB_SIGN_IN + "?code=" + code).contains("Signed in as"));
            screen.pause().stop().destroy();
            ServerHarness.signOut(client);
        } finally {
            ServerHarness.stop(server);
        }
    }

    /** A page of the stand-in's portal, as a browser gets it. */
    private static String read(String path) throws Exception {
        // Fetched over HTTP from the local port in Endpoints.basePort, the same way a browser
        // would ask.
        try (java.io.InputStream in = new java.net.URL("http://127.0.0.1:" + Endpoints.basePort + path).openStream()) {
            // The whole body is read and decoded as UTF-8.
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }
}
