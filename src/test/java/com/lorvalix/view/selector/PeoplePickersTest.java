/*
 * Exercises the contact pickers against a loopback server and a test ContentProvider registered
 * under the contacts authority. Setup registers two accounts and stores the second as the own
 * number in the favourite cache. It grants contact and storage permissions, installs the provider,
 * signs in and runs the phone-directory query on the service. It then waits until `bob` has a chat
 * handler, a ChatContact entry and a place in the roster. Each test opens one picker from an
 * intent, taps rows through rowOf and tapContact, and reads the intent the screen started or its
 * result intent.
 */
package com.lorvalix.view.selector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;

import app.browser.viewholder.SelectableAdapter;
import app.db.roster.RosterFilter;
import app.library.tree.Item;
import app.library.tree.ItemEntry;
import app.library.tree.SourcedItem;
import app.model.ref.Version;
import app.notify.contact.ChatContact;
import app.sync.chat.SyncChatClient;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.task.send.PhoneDirQueryTask;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.chat.ChatActivity;
import com.lorvalix.view.creator.group.CreatorGroup;
import com.lorvalix.view.selector.contact.ContactSelector;
import com.lorvalix.view.selector.group.SelectorGroup;
import com.lorvalix.view.selector.main.SelectorMain;
import com.lorvalix.view.selector.phone.SelectorPhoneNumbers;
import com.lorvalix.view.selector.single.SelectorSingle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.LoopbackServer;
import server.ServerHarness;

/**
 * The contact pickers over a phone book holding Bob, another user of the server stand-in, and
 * Cara, who has no account: the app's phone directory sync finds Bob, as it does after registering.
 */
@RunWith(RobolectricTestRunner.class)
public class PeoplePickersTest {

    /** The phone's address book, as the contacts provider answers the app's one query. */
    public static class AddressBook extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the uri, selection and sort order and always answers the same two rows on
         * whatever projection was asked. Each row carries two values, name then number, so a
         * projection of any other width makes addRow throw.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(columns);
            // This number matches the account registered for `bob` in setup (44, 7700900031), so
            // the directory sync can tie the row to that account. The next row's number (44,
            // 7700900099) is never registered, and the last test expects it as the only invite
            // entry.
            rows.addRow(new Object[]{"Bob Stone", "+44 7700 900031"});
            rows.addRow(new Object[]{"Cara Doe", "+44 7700 900099"});
            return rows;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    private LoopbackServer server;
    private SyncChatClient client;
    private Token bob;

    @Before
    public void aliceWithBobInHerPhoneBook() throws Exception {
        // Resets the launcher caches first, before anything below writes the own number into the
        // favourite cache.
        ActivityLauncher.clearCaches();
        server = ServerHarness.start();
        bob = ServerHarness.register(server, 44, 7700900031L);
        // This is the own account: its national number is the one stored under NationalNumber just
        // below.
        ServerHarness.register(server, 44, 7700900032L);
        // The own number as the own profile stores it (SelfPrefs.saveContact): list taps need it.
        ActivityLauncher.getFavoriteCache().putInt2("CountryCode", 44);
        ActivityLauncher.getFavoriteCache().putLong2("NationalNumber", 7700900032L);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers AddressBook under the contacts authority, so any query the app makes to
        // ContactsContract URIs gets the two rows above.
        Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY);
        client = ServerHarness.signIn();
        // The lambda returns null only because onService takes a value-returning callback. Whether
        // the query worked is judged by the await that follows, which polls until the handler, the
        // ChatContact and the roster entry for `bob` all exist.
        ServerHarness.onService(() -> {
            new PhoneDirQueryTask(true).doWork();
            return null;
        });
        // Bob is in the contact roster, which the pickers list.
        ServerHarness.await(() -> SyncCentral.getChatHandler(bob) != null
                && SyncService.INSTANCE.contacts.findContact(bob) instanceof ChatContact
                && Arrays.asList(((RosterFilter) ActivityLauncher.getPollTheme((byte) 63)).getUsers()).contains(bob));
    }

    @After
    public void stopServer() throws Exception {
        // The server is stopped in finally, so a failing sign-out cannot leave it running into the
        // next test. client stays null when setup failed before signIn, and then there is nothing
        // to sign out.
        try {
            if (client != null) {
                ServerHarness.signOut(client);
            }
        } finally {
            ServerHarness.stop(server);
        }
    }

    /** Taps the row of the contact (or section), as a finger on the laid-out list. */
    static void tapContact(SelectableAdapter list, Object contact) throws InterruptedException {
        // Clicks the row that rowOf found, then drains the main looper so that whatever the click
        // posted has run before the caller asserts.
        rowOf(list, contact).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The row of the contact (or section) on the laid-out list. */
    public static View rowOf(SelectableAdapter list, Object contact) throws InterruptedException {
        // The list is loaded off the main thread: it is read again until the row shows.
        for (int attempt = 0; attempt < 300; attempt++) {
            // Each attempt first runs pending main-thread work, which is where a list loaded in
            // the background reaches the adapter.
            ShadowLooper.idleMainLooper();
            // Measures at an exact width of 360 px with an unspecified height (a spec of 0), then
            // lays out 4000 px tall. The RecyclerView then binds holders for every row within that
            // height. A row below it would have no holder.
            list.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), 0);
            list.recyclerView.layout(0, 0, 360, 4000);
            for (int i = 0; i < list.getItemCount(); i++) {
                Item item = list.getSelectableItem(i);
                // A row matches either by identity (a section object passed as is) or, for
                // SourcedItem rows, by equals on the item's source. This is how a Token such as
                // `bob` or a group token finds its row.
                if (item == contact || item instanceof SourcedItem && contact.equals(((SourcedItem) item).getSource())) {
                    return list.recyclerView.findViewHolderForAdapterPosition(i).itemView;
                }
            }
            // Up to 300 attempts 100 ms apart give the background load about 30 seconds before the
            // AssertionError.
            Thread.sleep(100);
        }
        throw new AssertionError(contact + " is not listed");
    }

    /** The new-chat picker, as the main screen's button opens it. */
    private static ActivityController<ContactSelector> newChatPicker() {
        // The host is only built, not set up, because it serves just as the context that
        // openContactSelector starts from.
        Activity main = Robolectric.buildActivity(Activity.class).get();
        ActivityLauncher.openContactSelector(main, "Select contacts", "", null, true, false);
        // ContactSelector is built from the intent the launcher actually started, so the test
        // covers the same extras the app writes.
        return Robolectric.buildActivity(ContactSelector.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    @Test
    public void newChatPickerOpensTheChatWithTheContact() throws Exception {
        ContactSelector screen = newChatPicker().get();
        // The picker acts on the row tapped: the shared layout's done button stays hidden.
        assertEquals(View.GONE, screen.fab.getVisibility());
        tapContact(screen.presenter, bob);
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(bob, ActivityLauncher.parseJidExtra(chat, "ChatId"));
    }

    @Test
    public void pickedMembersGoOnToTheGroupCreator() throws Exception {
        // With IsGroupCreator set, done() is expected to start CreatorGroup with the selection
        // rather than return a result to a caller.
        Intent intent = new Intent().putExtra("SelectorType", 1).putExtra("SingleSelect", false)
                .putExtra("IsGroupCreator", true).putExtra("Title", RuntimeEnvironment.getApplication().getString(R.string.str_select_members));
        SelectorSingle screen = Robolectric.buildActivity(SelectorSingle.class, intent).setup().get();
        // No cap extra is passed, so 500 is the screen's own limit for SelectorType 1 in
        // multi-select mode.
        assertEquals(500, screen.selectionLimit);
        assertEquals(View.VISIBLE, screen.fab.getVisibility());
        tapContact(screen.presenter, bob);
        screen.done();
        Intent creator = shadowOf(screen).getNextStartedActivity();
        assertEquals(CreatorGroup.class.getName(), creator.getComponent().getClassName());
        assertArrayEquals(new Token[]{bob}, ActivityLauncher.getPollIdsExtra(creator, "Selection"));
    }

    @Test
    public void hostPickerLeavesOutTheChannelsHosts() throws Exception {
        // As the channel info's "Add a host" opens it, the user being the one host.
        Intent intent = new Intent().putExtra("SelectorType", 3).putExtra("SingleSelect", false)
                .putExtra("Title", RuntimeEnvironment.getApplication().getString(R.string.str_select_hosts));
        // The only filtered id is the signed-in user's own, so `bob` stays selectable.
        ActivityLauncher.putEncodedUsersExtra(intent, "FilterSingleIds", new Token[]{ActivityLauncher.getSingleUserId()});
        SelectorSingle screen = Robolectric.buildActivity(SelectorSingle.class, intent).setup().get();
        tapContact(screen.presenter, bob);
        // After the tap the adapter holds exactly one item, `bob`'s row, with the filtered id left
        // out.
        assertEquals(1, screen.presenter.getItemCount());
        screen.done();
        assertArrayEquals(new Token[]{bob}, ActivityLauncher.getPollIdsExtra(shadowOf(screen).getResultIntent(), "Selection"));
    }

    @Test
    public void sharedTextIsSentToThePickedChat() throws Exception {
        Intent share = new Intent().putExtra("Action", "ShareTexts").putExtra("Params", new String[]{"hello Bob"})
                .putExtra("StubMainActivity", true);
        SelectorMain screen = Robolectric.buildActivity(SelectorMain.class, share).setup().get();
        tapContact(screen.tabsPager, bob);
        // The fab confirms the pick. The result code is set at once, while the send itself is
        // delayed.
        screen.fab.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The send is posted on the main thread 300 ms later.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // The send is confirmed on the server: the check waits until `bob`'s account queue holds
        // an item. It reads the queue under the same server.state lock the other server checks
        // take.
        ServerHarness.await(() -> {
            synchronized (server.state) {
                return !server.state.findAccount(bob).queue.items.isEmpty();
            }
        });
        // Checked only after the queue filled, so the picker is shown to finish once the text has
        // been handed on.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void phoneNumbersPickReturnsTheContactsNumberAndName() throws Exception {
        Intent intent = new Intent().putExtra("Title", "Select contacts").putExtra("SingleSelect", false)
                .putExtra("maxSelection", 3);
        SelectorPhoneNumbers screen = Robolectric.buildActivity(SelectorPhoneNumbers.class, intent).setup().get();
        tapContact(screen.presenter, bob);
        screen.done();
        Intent result = shadowOf(screen).getResultIntent();
        // Numbers come back in Version's encoded form. The address-book row "+44 7700 900031"
        // therefore appears as new Version(44, 7700900031L).encode().
        assertArrayEquals(new String[]{new Version(44, 7700900031L).encode()}, result.getStringArrayExtra("phoneNumbers"));
        assertEquals(1, result.getStringArrayExtra("nameList").length);
    }

    @Test
    public void chatPickerReturnsThePickedGroup() throws Exception {
        Intent created = new Intent().putExtra("Name", "Hikers");
        ActivityLauncher.putEncodedUsersExtra(created, "Singles", new Token[]{bob});
        // Creates a group named Hikers whose only member is `bob`, going through the same call
        // that handles a creation intent.
        SyncCentral.createChatFromIntent(created, false);
        ServerHarness.await(() -> {
            synchronized (server.state) {
                return !server.state.chats.isEmpty();
            }
        });
        // It is the only chat the server holds, so the first key of the chats map is the new
        // group's token.
        Token group = server.state.chats.keySet().iterator().next();
        // The group must also be known on the client side before the picker opens, so the test
        // waits for its chat handler.
        ServerHarness.await(() -> SyncCentral.getChatHandler(group) != null);
        SelectorGroup screen = Robolectric.buildActivity(SelectorGroup.class,
                new Intent().putExtra("Title", "Select group")).setup().get();
        // The group's token is passed straight to tapContact, and rowOf matches it against a
        // SourcedItem's source.
        tapContact(screen.presenter, group);
        assertEquals(group, ActivityLauncher.parseJidExtra(shadowOf(screen).getResultIntent(), "ContactId"));
    }

    @Test
    public void newChatPickerListsBobOnceAndCaraToInvite() {
        ActivityController<ContactSelector> picker = newChatPicker();
        int bobRows = 0;
        List<Version> invited = new ArrayList<>();
        // Reads the adapter without any layout. ItemEntry items are counted as invite rows and
        // keyed by phone Version. A non-expandable SourcedItem whose source is `bob` counts as a
        // contact row, while expandable ones are sections and are skipped.
        for (int i = 0; i < picker.get().presenter.getItemCount(); i++) {
            Item item = picker.get().presenter.getSelectableItem(i);
            if (item instanceof ItemEntry) {
                invited.add(((ItemEntry) item).key);
            } else if (item instanceof SourcedItem && !item.isExpandable() && bob.equals(((SourcedItem) item).getSource())) {
                bobRows++;
            }
        }
        // The activity is torn down before the asserts, so it is destroyed whether or not they
        // pass.
        picker.pause().stop().destroy();
        // Exactly one contact row for `bob`: the address-book entry that matched his account is
        // not listed a second time.
        assertEquals(1, bobRows);
        assertEquals(Collections.singletonList(new Version(44, 7700900099L)), invited);
    }
}
