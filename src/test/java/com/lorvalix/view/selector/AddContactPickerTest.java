/*
 * Checks the "Add contact" row of the new-chat picker against a loopback server that each test
 * starts through ServerHarness. openPicker registers two numbers, signs in as the second with a
 * readable phone book, and builds ContactSelector from the intent that ActivityLauncher starts.
 * The fields it fills are torn down after every test: picker first, then the client, then the
 * server. Both tests end by polling listsUser until the presenter holds a user row whose source is
 * Dan's token, because the sync answers off the main thread.
 */
package com.lorvalix.view.selector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;

import app.library.tree.Item;
import app.library.tree.ItemEntry;
import app.library.tree.ItemType;
import app.library.tree.SourcedItem;
import app.sync.chat.SyncChatClient;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.view.selector.contact.ContactSelector;

import host.PhoneBook;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import server.LoopbackServer;
import server.ServerHarness;

/**
 * The new-chat picker's "Add contact" row: the phone's screen for a new contact opens, and when
 * the user comes back from saving Dan there, the picker lists Dan, also when his data comes after
 * the list was built.
 */
@RunWith(RobolectricTestRunner.class)
public class AddContactPickerTest {

    /**
     * Set by openPicker and read by stopServer; each may still be null if openPicker failed part
     * way, so stopServer checks them before use.
     */
    private LoopbackServer server;
    private SyncChatClient client;
    private ActivityController<ContactSelector> picker;

    @After
    public void stopServer() throws Exception {
        // The finally stops the server even when destroying the picker or signing out throws, so a
        // failed teardown does not leave a server running for the next test.
        try {
            if (picker != null) {
                picker.pause().stop().destroy();
            }
            if (client != null) {
                ServerHarness.signOut(client);
            }
        } finally {
            ServerHarness.stop(server);
        }
    }

    @Test
    public void contactAddedFromThePickerIsListedOnReturn() throws Exception {
        Token dan = openPicker();
        ContactSelector screen = picker.get();
        // Taps the picker's ADD_CONTACT row through the shared helper, which drives the presenter
        // as a user tap would.
        PeoplePickersTest.tapContact(screen.presenter, ItemType.ADD_CONTACT);
        Intent insert = shadowOf(screen).getNextStartedActivity();
        // The row must hand off to the phone's contacts screen with an insert intent, not open a
        // screen of the app.
        assertEquals(Intent.ACTION_INSERT, insert.getAction());

        // The user is back from the contacts app after the picker's own phone-book sync, with the
        // server's answer, is over (a sync still queued would take the place of the one the return asks for).
        ServerHarness.await(ServerHarness::syncsOver);
        // Dan's phone row uses the same number registered for him in openPicker (country 44,
        // 7700900041), so the phone-book sync can match it to his account.
        ContentValues values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, "Dan Moss");
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "+44 7700 900041");
        // The insert goes to the PhoneBook provider that openPicker registered under
        // ContactsContract.AUTHORITY.
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
        // Delivers RESULT_OK for the same insert intent, as if the contacts app had returned after
        // saving.
        shadowOf(screen).receiveResult(insert, Activity.RESULT_OK, new Intent());
        // Runs whatever the result handling posted to the main thread, which lets the return's
        // sync start.
        ShadowLooper.idleMainLooper();
        // The sync answers off the main thread: the list is read again until Dan is a user row.
        ServerHarness.await(() -> listsUser(screen, dan));
    }

    @Test
    public void contactWhoseDataComesAfterTheListWasBuiltIsListed() throws Exception {
        Token dan = openPicker();
        ServerHarness.await(ServerHarness::syncsOver);

        // The contacts roster names Dan before the app has his data: the list built on its
        // refresh asks for the data, which comes after it.
        ServerHarness.onService(() -> {
            // Narrows the contacts roster to Dan's token alone and broadcasts a refresh, so the
            // rebuilt list names him before his user data has arrived.
            SyncService.INSTANCE.rosterSingleSingle.setFilter(new Token[] {dan}, 1L);
            SyncService.INSTANCE.loadTracker.broadcastSinglesRefresh();
            return null;
        });
        // Passes only once the list shows Dan as a user row, which means the late data updated the
        // list after it was built.
        ServerHarness.await(() -> listsUser(picker.get(), dan));
    }

    /**
     * Registers Dan and the user, who signs in with the phone book readable and opens the picker
     * as the main screen's button does; Dan is returned.
     */
    private Token openPicker() throws Exception {
        // Clears state cached by an earlier test so that the registration and preferences below
        // take effect.
        ActivityLauncher.clearCaches();
        server = ServerHarness.start();
        // Dan is 44/7700900041; the signed-in user is 44/7700900042, whose number is stored as
        // CountryCode and NationalNumber just below.
        Token dan = ServerHarness.register(server, 44, 7700900041L);
        ServerHarness.register(server, 44, 7700900042L);
        ActivityLauncher.getFavoriteCache().putInt2("CountryCode", 44);
        ActivityLauncher.getFavoriteCache().putLong2("NationalNumber", 7700900042L);
        // The permission and the phone-book provider are in place before sign-in and before the
        // picker exists, so its first phone-book read finds them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
        client = ServerHarness.signIn();

        // The plain activity only serves as the launcher: the picker is built from the intent it
        // started, so it gets the extras the main screen's button passes.
        Activity main = Robolectric.buildActivity(Activity.class).get();
        ActivityLauncher.openContactSelector(main, "Select contacts", "", null, true, false);
        picker = Robolectric.buildActivity(ContactSelector.class, shadowOf(main).getNextStartedActivity()).setup();
        return dan;
    }

    /**
     * Idles the main looper on each call, so posted list updates apply before the rows are read. A
     * user row is a SourcedItem that is not an ItemEntry and whose source equals the token. An
     * empty list gives false.
     */
    private static boolean listsUser(ContactSelector screen, Token user) {
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < screen.presenter.getItemCount(); i++) {
            Item item = screen.presenter.getSelectableItem(i);
            if (!(item instanceof ItemEntry) && item instanceof SourcedItem && user.equals(((SourcedItem) item).getSource())) {
                return true;
            }
        }
        return false;
    }
}
