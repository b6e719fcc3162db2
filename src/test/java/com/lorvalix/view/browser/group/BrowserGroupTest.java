/*
 * Tests the info screens of groups and channels the user created, under Robolectric and against a
 * loopback server. signIn registers three accounts and keeps two of them. create sends a
 * GroupCreateRpc on the service and waits until the server holds the chat and the device knows it
 * as a contact. open builds the screen from ServerHarness.infoIntent and records its controller,
 * so stopServer can take every screen down before it signs out and stops the server. Tests drive
 * the screen's handlers, then wait on the server's member and admin sets, copied under the
 * server.state lock by members and admins, or on the screen's own maps. find and toggleBlock
 * locate rows and check boxes in a laid-out list.
 */
package com.lorvalix.view.browser.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lorvalix.R;
import com.lorvalix.view.acceptor.invite.InviteLinkActivity;
import com.lorvalix.view.browser.channel.BrowserChannel;
import com.lorvalix.view.chat.ChatActivity;
import com.lorvalix.view.selector.media.gallery.SelectorMediaGallery;
import com.lorvalix.view.updater.single.props.UpdaterSingleProps;

import com.android.internal.view.menu.ContextMenuBuilder;

import app.contact.activity.BaseMembersFragment;
import app.db.roster.RosterFilter;
import app.sync.chat.SyncChatClient;
import app.sync.request.GroupCreateRpc;
import app.sync.request.RpcManager;
import app.sync2.InitTask;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.LoopbackServer;
import server.ServerHarness;

/**
 * The info screens of a group and a channel the user made, against the server stand-in: the
 * member list as the server keeps it, a member removed and a host added and removed from the
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserGroupTest {

    private LoopbackServer server;
    private SyncChatClient client;
    private Token bob;
    private Token carol;
    /**
     * Every controller open makes, kept so teardown can destroy them even when a test fails.
     */
    private final java.util.List<ActivityController<?>> screens = new java.util.ArrayList<>();

    @Before
    public void signIn() throws Exception {
        ActivityLauncher.clearCaches();
        server = ServerHarness.start();
        bob = ServerHarness.register(server, 44, 7700900011L);
        carol = ServerHarness.register(server, 44, 7700900013L);
        // A third account exists on the server but is never used by name.
        ServerHarness.register(server, 44, 7700900012L);
        client = ServerHarness.signIn();
    }

    @After
    public void stopServer() throws Exception {
        // finally stops the server even when a screen teardown or the sign-out throws.
        try {
            // A screen left resumed would keep the app's service loading in the next test.
            for (ActivityController<?> screen : screens) {
                screen.pause().stop().destroy();
            }
            ServerHarness.signOut(client);
        } finally {
            ServerHarness.stop(server);
        }
    }

    @Test
    public void adminRemovesAMemberFromTheGroupScreen() throws Exception {
        Token group = create("Hikers", false, bob);
        BrowserGroup screen = open(BrowserGroup.class, group);
        // The screen must list Bob before the remove action names him.
        ServerHarness.await(() -> screen.members.containsKey(bob));

        // Picks the action by its menu title, as the member row's menu would.
        screen.createMenuListener().handleMemberAction(screen.getString(R.string.str_remove_member), bob);

        // Checked first on the server, then on the screen, which updates from the server's answer.
        ServerHarness.await(() -> !members(group).contains(bob));
        ServerHarness.await(() -> !screen.members.containsKey(bob));
    }

    @Test
    public void memberPickedByTheAdminIsListedOnTheGroupScreen() throws Exception {
        Token group = create("Hikers", false);
        BrowserGroup screen = open(BrowserGroup.class, group);
        Intent picked = new Intent();
        ActivityLauncher.putEncodedUsersExtra(picked, "Selection", new Token[]{bob});

        // Hands the screen a picker result carrying Bob in Selection, as if the member picker had
        // returned.
        screen.handleActivityResult(1012, picked);

        ServerHarness.await(() -> members(group).contains(bob));
        ServerHarness.await(() -> screen.members.containsKey(bob));
    }

    @Test
    public void adminAddsAndRemovesAChannelHost() throws Exception {
        Token channel = create("News", true);
        BrowserChannel screen = open(BrowserChannel.class, channel);
        // Only the creator to begin with: a count of 1.
        ServerHarness.await(() -> SyncService.INSTANCE.cacheManager.channelStrings.getCount(channel) == 1);

        screen.addAdmin();
        // addAdmin starts a picker; its own intent is answered with RESULT_OK and Bob as the
        // selection.
        Intent picker = shadowOf(screen).getNextStartedActivity();
        Intent picked = new Intent();
        ActivityLauncher.putEncodedUsersExtra(picked, "Selection", new Token[]{bob});
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, picked);
        ServerHarness.await(() -> admins(channel).contains(bob));
        ServerHarness.await(() -> ShadowToast.showedToast("Host added"));
        // The host's role is set on the device from the channel the server answers, with the
        // follower count it answers.
        ServerHarness.await(() -> SyncService.INSTANCE.cacheManager.channelStrings.getCount(channel) == 2);
        ServerHarness.await(() -> screen.admins.containsKey(bob));

        // Removing a host goes through the same member-removal call.
        screen.removeMember(bob);
        ServerHarness.await(() -> !admins(channel).contains(bob));
    }

    @Test
    public void adminSetsTheCroppedPhotoOfTheGroup() throws Exception {
        Token group = create("Hikers", false);
        // Permissions for the gallery's request code are granted before the screen opens, so the
        // menu can start the gallery at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ActivityLauncher.permissionsFor(1002));
        BrowserGroup screen = open(BrowserGroup.class, group);
        // The edit menu's "Choose from gallery" opens the gallery; its pick is cropped (6709).
        screen.menuHandler.handleTitle(screen.getString(R.string.str_choose_from_gallery));
        Intent gallery = shadowOf(screen).getNextStartedActivity();
        // Other started intents are skipped until the gallery's.
        while (!SelectorMediaGallery.class.getName().equals(gallery.getComponent().getClassName())) {
            gallery = shadowOf(screen).getNextStartedActivity();
        }
        assertEquals(1002, gallery.getIntExtra("RequestCode", 0));
        // A real 20x20 JPEG is written, so the crop result's output URI points to an existing
        // file.
        File cropped = new File(screen.getCacheDir(), "crop-hikers.jpg");
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        // The crop result carries the file as EXTRA_OUTPUT, as a cropper returns it.
        screen.handleActivityResult(6709, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropped)));

        ServerHarness.await(() -> {
            synchronized (server.state) {
                // The server stores the uploaded file's name as the chat's photo id.
                return "crop-hikers.jpg".equals(server.state.findChat(group).photoId);
            }
        });
    }

    @Test
    public void memberExitsTheGroupFromItsScreen() throws Exception {
        Token group = create("Hikers", false, bob);
        BrowserGroup screen = open(BrowserGroup.class, group);

        // While the user is a member, the confirmed dialog exits the group.
        screen.confirmExitOrDelete();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ServerHarness.await(() -> !members(group).contains(ActivityLauncher.getSingleUserId()));
        // With the creator gone, Bob becomes admin.
        ServerHarness.await(() -> admins(group).contains(bob));

        // Out of the group, the same row deletes it from this device.
        ServerHarness.await(() -> screen.getSubHeadText() != null);
        // The same call now deletes the group from this device, leaving it unflagged.
        screen.confirmExitOrDelete();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerHarness.await(() -> !SyncCentral.isFlagged(group));
    }

    @Test
    public void channelLeftFromItsScreenIsThenDeleted() throws Exception {
        // The channel has Bob too, so the user's exit leaves it with a follower.
        Token channel = create("Trail news", true, bob);
        BrowserChannel screen = open(BrowserChannel.class, channel);

        screen.confirmExitOrDelete();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The sub head appears only after the exit, so the second confirm deletes rather than
        // exits again.
        ServerHarness.await(() -> screen.getSubHeadText() != null);
        screen.confirmExitOrDelete();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerHarness.await(() -> !SyncCentral.isFlagged(channel));
    }

    @Test
    public void adminBlocksAMemberInTheGroup() throws Exception {
        Token group = create("Hikers", false, bob);
        BrowserGroup screen = open(BrowserGroup.class, group);
        ServerHarness.await(() -> screen.members.containsKey(bob));
        // Lets the list bind Bob's row before it is laid out.
        ShadowLooper.idleMainLooper();
        View list = screen.findViewById(R.id.mainList);
        // Width exact at 360, height UNSPECIFIED so every row measures, then a 4000-pixel-tall
        // layout makes all rows shown.
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 360, 4000);

        // The member's box is ticked while the member may write in the group; the own row has none.
        View box = find(screen.getWindow().getDecorView(), null);
        box.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ServerHarness.await(() -> SyncService.INSTANCE.rosterGroupChatFilter.isBlockedBy(group, bob));
        // Blocking clears the tick, since the box shows whether the member may write.
        assertFalse(((CheckBox) box).isChecked());

        // At the next start the stores load again from the local database, the block with them.
        ServerHarness.onService(() -> {
            // Both stores are emptied and loaded is cleared, then InitTask runs on the service so
            // they reload from the local database.
            SyncService.INSTANCE.rosterGroupSingle.reset();
            SyncService.INSTANCE.rosterGroupChatFilter.reset();
            SyncService.INSTANCE.loaded = false;
            new InitTask(SyncService.INSTANCE).run();
            return null;
        });
        assertTrue(SyncService.INSTANCE.rosterGroupChatFilter.isBlockedBy(group, bob));
        assertTrue(((RosterFilter) SyncService.INSTANCE.rosterGroupSingle.getFilter(group)).isBlocked(bob));
    }

    @Test
    public void memberBlockedAfterAnotherIsUnblockedAgain() throws Exception {
        Token group = create("Hikers", false, bob, carol);
        BrowserGroup screen = open(BrowserGroup.class, group);
        ServerHarness.await(() -> screen.members.containsKey(bob) && screen.members.containsKey(carol));
        // The greater id is blocked first, so the two are kept out of their sort order.
        Token first = bob.compareTo(carol) > 0 ? bob : carol;
        Token second = first == bob ? carol : bob;
        toggleBlock(screen, first);
        ServerHarness.await(() -> SyncService.INSTANCE.rosterGroupChatFilter.isBlockedBy(group, first));
        toggleBlock(screen, second);
        ServerHarness.await(() -> SyncService.INSTANCE.rosterGroupChatFilter.isBlockedBy(group, second));

        // A second toggle on the same member unblocks them, while the first stays blocked.
        toggleBlock(screen, second);
        // Waits until the unblock has synced before reading the filter.
        ServerHarness.await(ServerHarness::syncsOver);
        assertFalse(SyncService.INSTANCE.rosterGroupChatFilter.isBlockedBy(group, second));
        assertTrue(SyncService.INSTANCE.rosterGroupChatFilter.isBlockedBy(group, first));
    }

    @Test
    public void inviteRowOpensTheGroupsInviteLink() throws Exception {
        Token group = create("Hikers", false, bob);
        BrowserGroup screen = open(BrowserGroup.class, group);
        ShadowLooper.idleMainLooper();

        View row = find(screen.getWindow().getDecorView(), screen.getString(R.string.str_invite_member_via_link));
        // The label is a text inside the row; the tap has to go to its nearest clickable ancestor.
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        // A row's tap reaches the screen after its 300 ms selected flash.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);

        Intent invite = shadowOf(screen).getNextStartedActivity();
        // Intents without a component are skipped until the invite screen's.
        while (invite.getComponent() == null) {
            invite = shadowOf(screen).getNextStartedActivity();
        }
        assertEquals(InviteLinkActivity.class.getName(), invite.getComponent().getClassName());
        assertEquals(group, ActivityLauncher.parseJidExtra(invite, "ChatId"));
        // The user made the group, so as its admin may revoke the link.
        assertTrue(invite.getBooleanExtra("AllowRevoke", false));
    }

    @Test
    public void hostOfAnExchangeGetsItsInviteLinkRow() throws Exception {
        // Passes both channel and exchange as true, with no members.
        Token exchange = create("Swap", true, true);
        BrowserChannel screen = open(BrowserChannel.class, exchange);
        ShadowLooper.idleMainLooper();

        assertTrue(find(screen.getWindow().getDecorView(), screen.getString(R.string.str_invite_follower_via_link)) != null);
    }

    @Test
    public void sendMessageOnAMemberRowShowsTheMembersChatOverTheGroupChat() throws Exception {
        Token group = create("Hikers", false, bob);
        Intent opened = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        ActivityLauncher.putEncodedUserExtra(opened, "ChatId", group);
        // The group's chat is open under the info screen, as when info is reached from the chat.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, opened).setup();
        BrowserGroup screen = open(BrowserGroup.class, group);
        ServerHarness.await(() -> screen.members.containsKey(bob));

        // The row's menu item carries the member as addContactMenuItems puts it.
        Intent item = new Intent();
        ActivityLauncher.putEncodedUserExtra(item, "ContactId", bob);
        // handleIntent returns true when the title names an action it handled.
        assertTrue(screen.menuHandler.handleIntent(item, screen.getString(R.string.str_send_message)));
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
        // ChatActivity is singleTop: the chat under the info screen takes the intent.
        chat.pause().stop().newIntent(started).restart().resume();

        assertEquals(bob, chat.get().getCurrentChatId());
        chat.pause().stop().destroy();
    }

    @Test
    public void viewInfoOnTheUsersOwnRowOpensTheirProfile() throws Exception {
        Token group = create("Hikers", false, bob);
        BrowserGroup screen = open(BrowserGroup.class, group);
        Token me = ActivityLauncher.getSingleUserId();
        ServerHarness.await(() -> screen.isMember(me));

        // A real context menu is filled with the items for the user's own row.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((BrowserGroup.GroupMemberMenuHandler) screen.menuHandler).addContactMenuItems(menu, me);
        // The own row gets a single item, the one that opens the profile.
        assertEquals(1, menu.size());
        assertTrue(screen.menuHandler.handleIntent(menu.getItem(0).getIntent(), menu.getItem(0).getTitle()));

        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(UpdaterSingleProps.class.getName(), started.getComponent().getClassName());
        assertEquals(me, ActivityLauncher.parseJidExtra(started, "ContactId"));
    }

    @Test
    public void aMemberWhoExitsIsNoLongerListedOnTheirGroupScreen() throws Exception {
        Token group = create("Hikers", false, bob);
        BrowserGroup screen = open(BrowserGroup.class, group);
        Token me = ActivityLauncher.getSingleUserId();
        ServerHarness.await(() -> screen.isMember(me));

        // The dialog is shown directly rather than from a screen row; its positive button confirms
        // the exit.
        SyncCentral.showExitOrDeleteDialog(screen, true, group);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ServerHarness.await(() -> !members(group).contains(me));
        // Bob stays listed, so the list reloaded rather than emptied.
        ServerHarness.await(() -> !screen.isMember(me) && screen.isMember(bob));
    }

    /** The shown text view with the text, or with a null text the first shown check box. */
    private static View find(View view, String text) {
        // With null text only a CheckBox matches; the search is depth-first in child order and
        // returns the first shown match.
        if (view.isShown() && (text == null ? view instanceof CheckBox
                : view instanceof TextView && text.contentEquals(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Ticks or unticks the member's box on the member list and confirms it. */
    private static void toggleBlock(BrowserGroup screen, Token member) throws InterruptedException {
        View list = screen.findViewById(R.id.mainList);
        View[] found = new View[1];
        // The row is looked up by the member's name, once the list shows it.
        ServerHarness.await(() -> {
            // Re-measured on every check, since the member's row may arrive after the screen
            // opens.
            list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), 0);
            list.layout(0, 0, 360, 4000);
            // Rows are found by the label SyncCentral shows for the member.
            return (found[0] = find(list, SyncCentral.getDisplayLabel(member))) != null;
        });
        View row = found[0];
        // Climbs from the label to the row that is a direct child of the list, so the box found
        // belongs to this member.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        // The first shown box in that row is the member's block box; the dialog then confirms it.
        find(row, null).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private Token create(String name, boolean channel, Token... members) throws Exception {
        return create(name, channel, false, members);
    }

    private Token create(String name, boolean channel, boolean exchange, Token... members) throws Exception {
        ServerHarness.onService(() -> {
            // Created on the service thread with a fresh RPC id and the given members.
            new GroupCreateRpc(RpcManager.allocateId(), name, null, null, null, channel, null, members, exchange).send();
            return null;
        });
        ServerHarness.await(() -> {
            synchronized (server.state) {
                return !server.state.chats.isEmpty();
            }
        });
        // Each test creates one chat on a fresh server, so the first key is this one.
        Token id = server.state.chats.keySet().iterator().next();
        // Waits for the device's contact entry; the info screens open chats known on the device.
        ServerHarness.await(() -> SyncService.INSTANCE.contacts.findContact(id) != null);
        return id;
    }

    private <T extends BaseMembersFragment> T open(Class<T> cls, Token id) throws Exception {
        ActivityController<T> screen = Robolectric.buildActivity(cls, ServerHarness.infoIntent(id)).setup();
        screens.add(screen);
        return screen.get();
    }

    private java.util.Set<Token> members(Token id) {
        synchronized (server.state) {
            // Copied under the lock, so callers can check the set after the server thread changes
            // the chat.
            return new java.util.HashSet<>(server.state.findChat(id).members);
        }
    }

    private java.util.Set<Token> admins(Token id) {
        synchronized (server.state) {
            return new java.util.HashSet<>(server.state.findChat(id).admins);
        }
    }
}
