/*
 * Checks that the phone's contacts reach the server and that removing one is sent as a change. A
 * content provider registered under the contacts authority answers every query from a static
 * number list. The test edits that list, queues a phone directory query task on the service, and
 * polls the app and the server until each edit has taken effect. Three users are registered so
 * that their numbers match the list; the last one registered is the app's own user.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import app.model.ref.Version;
import app.sync.chat.SyncChatClient;
import app.sync2.SyncService;
import app.task.send.PhoneDirQueryTask;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import contact.ListSerializer;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneDirectoryTest {

    /** The phone's address book: the numbers it holds now. */
    public static class AddressBook extends ContentProvider {
        /**
         * Static so the test can swap the list between queries; every query reads it fresh.
         */
        public static String[] numbers = new String[0];

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // Each row is a name and then the number, so the caller must ask for exactly two
            // columns in that order; MatrixCursor rejects a row whose length differs from the
            // column count.
            MatrixCursor rows = new MatrixCursor(columns);
            for (String number : numbers) {
                rows.addRow(new Object[]{"Friend " + number, number});
            }
            return rows;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    private LoopbackServer server;

    @Before
    public void startServer() throws Exception {
        server = ServerHarness.start();
        // Registered, with the read permission granted, before any task queries contacts, so the
        // app's reads reach this provider.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    @After
    public void stopServer() throws Exception {
        ServerHarness.stop(server);
    }

    @Test
    public void changesToThePhoneBookReachTheServerAsChanges() throws Exception {
        Token bob = ServerHarness.register(server, 44, 7700900011L);
        Token carol = ServerHarness.register(server, 44, 7700900013L);
        Token alice = ServerHarness.register(server, 44, 7700900012L);
        SyncChatClient client = ServerHarness.signIn();

        // Written with a plus sign and spaces, unlike the registered numbers; the test expects
        // them to match anyway.
        AddressBook.numbers = new String[]{"+44 7700 900011", "+44 7700 900013"};
        SyncService.INSTANCE.downloadQueue.enqueue(new PhoneDirQueryTask(true));
        // Carol showing up as a contact on the device marks the first query as applied.
        ServerHarness.await(() -> SyncService.INSTANCE.contacts.findContact(carol) != null);
        // Bob leaves the phone book: the change goes out from the version the server holds.
        AddressBook.numbers = new String[]{"+44 7700 900013"};
        SyncService.INSTANCE.downloadQueue.enqueue(new PhoneDirQueryTask(true));
        ServerHarness.await(() -> {
            synchronized (server.state) {
                // Passes once bob has left alice's contacts roster on the server.
                return !server.state.findAccount(alice).roster(ServerState.CONTACTS).ids.contains(bob);
            }
        });

        // Only the remaining number is left in her phone directory on the server.
        assertEquals(Collections.singleton(new Version(44, 7700900013L)), server.state.findAccount(alice).phoneDir);
        // Both sides name the same directory version, so the next refresh sends nothing.
        String deviceVersion = ListSerializer.parseIterator(ActivityLauncher.getPrefStore().getString2("PrefPhoneSsd")).next();
        assertEquals(deviceVersion, server.state.findAccount(alice).phoneDirVersion);
        ServerHarness.signOut(client);
    }
}
