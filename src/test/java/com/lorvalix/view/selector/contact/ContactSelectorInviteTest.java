package com.lorvalix.view.selector.contact;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import app.library.tree.Item;
import app.library.tree.ItemEntry;
import app.library.tree.SourcedItem;
import app.model.ref.Version;
import app.notify.contact.ChatContact;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.task.send.PhoneDirQueryTask;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.LoopbackServer;
import server.ServerHarness;

/**
 * The new-chat picker over a phone book holding Bob, a user of the server stand-in, and Cara, who
 * has no account: Bob is listed once among the contacts and Cara in the group to invite.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactSelectorInviteTest {

    /** The phone's address book, as the contacts provider answers the app's one query. */
    public static class AddressBook extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(columns);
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
    private Token bob;

    @Before
    public void aliceWithBobAndCaraInHerPhoneBook() throws Exception {
        ActivityLauncher.clearCaches();
        server = ServerHarness.start();
        bob = ServerHarness.register(server, 44, 7700900031L);
        ServerHarness.register(server, 44, 7700900032L);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY);
        ServerHarness.signIn();
        ServerHarness.onService(() -> {
            new PhoneDirQueryTask(true).doWork();
            return null;
        });
        // Bob is known once his contact (with his number) is stored.
        ServerHarness.await(() -> SyncCentral.getChatHandler(bob) != null
                && SyncService.INSTANCE.contacts.findContact(bob) instanceof ChatContact);
    }

    @After
    public void stopServer() throws Exception {
        ServerHarness.stop(server);
    }

    @Test
    public void newChatPickerListsBobOnceAndCaraToInvite() {
        // As the main screen's button opens it.
        Activity main = Robolectric.buildActivity(Activity.class).get();
        ActivityLauncher.openContactSelector(main, "Select contacts", "", null, true, false);
        ActivityController<ContactSelector> picker = Robolectric.buildActivity(ContactSelector.class,
                shadowOf(main).getNextStartedActivity()).setup();
        int bobRows = 0;
        List<Version> invited = new ArrayList<>();
        for (int i = 0; i < picker.get().presenter.getItemCount(); i++) {
            Item item = picker.get().presenter.getSelectableItem(i);
            if (item instanceof ItemEntry) {
                invited.add(((ItemEntry) item).key);
            } else if (item instanceof SourcedItem && !item.isExpandable() && bob.equals(((SourcedItem) item).getSource())) {
                bobRows++;
            }
        }
        picker.pause().stop().destroy();
        assertEquals(1, bobRows);
        assertEquals(Collections.singletonList(new Version(44, 7700900099L)), invited);
    }
}
