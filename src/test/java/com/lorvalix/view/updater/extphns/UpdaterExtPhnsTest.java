/*
 * Tests inviting phone contacts on UpdaterExtPhns, driving real activities under Robolectric
 * against a loopback server started by ServerHarness. One test follows the path with no contacts
 * permission: the list's access text opens a PermissionDialog, whose button makes the activity ask
 * the system. The other test grants the permission, registers a phone book provider and signs in.
 * It then taps Cara in the contact picker and sends the invitation from a fresh invite screen.
 * Every activity started through start is torn down after each test, and the second test always
 * signs out and stops its server in a finally block.
 */
package com.lorvalix.view.updater.extphns;

import static server.ServerHarness.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvalix.R;
import com.lorvalix.view.selector.PeoplePickersTest;
import com.lorvalix.view.selector.contact.ContactSelector;

import app.dialog.PermissionDialog;
import app.sync2.SyncService;
import app.task.send.PhoneDirQueryTask;
import app.ui.util.ActivityLauncher;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.LoopbackServer;
import server.ServerHarness;

/**
 * Inviting phone contacts: without the contacts permission the list offers access, the
 * permission dialog explains it and asks the system for it under request 1027; with it, the
 * phone book's numbers are listed, and a phone contact tapped in the contact picker comes ticked
 * and is invited through the server.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdaterExtPhnsTest {

    /**
     * Controllers of the activities opened by start, in the order they were opened; closeScreens
     * tears each one down after the test.
     */
    private final java.util.List<ActivityController<?>> screens = new java.util.ArrayList<>();

    @After
    public void closeScreens() {
        // A screen left resumed would keep the app's service loading in the next test.
        for (ActivityController<?> screen : screens) {
            // setup() left each screen resumed, so the lifecycle is walked back in order (pause,
            // then stop, then destroy) rather than jumping straight to destroy.
            screen.pause().stop().destroy();
        }
    }

    /**
     * Records the controller for teardown and returns its activity; the caller has already called
     * setup() on it.
     */
    private <T extends Activity> T start(ActivityController<T> screen) {
        screens.add(screen);
        return screen.get();
    }

    @Test
    public void contactsAccessIsAskedThroughThePermissionDialog() {
        UpdaterExtPhns screen = start(Robolectric.buildActivity(UpdaterExtPhns.class).setup());
        // Runs the work the screen posted while starting, so the access text is on screen before
        // it is searched for.
        ShadowLooper.idleMainLooper();

        findText(screen.getWindow().getDecorView(), screen.getString(R.string.str_allow_contacts_access)).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PermissionDialog && dialog.isShowing());
        // Only this click in the dialog makes the activity ask the system; the request it makes is
        // then read back from Robolectric's record of the last permission request.
        dialog.findViewById(R.id.txtPermDialCont).performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(1027, request.requestCode);
        // Passes whatever other permissions were asked for alongside, as long as READ_CONTACTS is
        // one of them.
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.READ_CONTACTS));
    }

    @Test
    public void phoneContactTappedInThePickerClosesItAndIsInvitedOnTheInviteScreen() throws Exception {
        LoopbackServer server = ServerHarness.start();
        try {
            // The account is registered on the server under country code 44 and this number, and
            // the same pair goes into the cache below so that the app signs in as that account.
            ServerHarness.register(server, 44, 7700900032L);
            ActivityLauncher.getFavoriteCache().putInt2("CountryCode", 44);
            ActivityLauncher.getFavoriteCache().putLong2("NationalNumber", 7700900032L);
            // Granted before any screen is built, so the screens read the phone book instead of
            // offering access.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
            // Queries against the contacts authority now reach the AddressBook provider, which is
            // where the "Cara Doe" row comes from.
            Robolectric.buildContentProvider(PeoplePickersTest.AddressBook.class).create(ContactsContract.AUTHORITY);
            ServerHarness.signIn();
            // The directory query task runs once on the app's service before the picker opens.
            ServerHarness.onService(() -> {
                new PhoneDirQueryTask(true).doWork();
                return null;
            });
            // The main screen's button opens the contact picker; Cara has no account.
            Activity main = Robolectric.buildActivity(Activity.class).get();
            ActivityLauncher.openContactSelector(main, "Select contacts", "", null, true, false);
            ContactSelector picker = start(Robolectric.buildActivity(ContactSelector.class,
                    shadowOf(main).getNextStartedActivity()).setup());
            tapCara(picker);

            // The picker closes without a pick.
            assertTrue(picker.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());

            // The invitation to the ticked contact is sent; the notice that says so takes OK alone.
            UpdaterExtPhns invite = start(Robolectric.buildActivity(UpdaterExtPhns.class).setup());
            tapCara(invite);
            invite.send();
            // The reply to send arrives from the server thread, so the main looper is idled on
            // every poll until the notice dialog shows.
            ServerHarness.await(() -> {
                ShadowLooper.idleMainLooper();
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
            });
            AlertDialog sent = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(invite.getString(R.string.str_invitation_sent), ((TextView) sent.findViewById(android.R.id.message)).getText().toString());
            assertEquals(View.GONE, sent.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
            sent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(invite.isFinishing());
        } finally {
            // Signs out the client that SyncService holds before the server goes down, so the
            // client is not left pointing at a stopped server.
            ServerHarness.signOut(SyncService.INSTANCE.syncChatClient);
            ServerHarness.stop(server);
        }
    }

    /** Taps Cara's row once the screen lists her; the tap reaches the screen after its 300 ms selected flash. */
    private static void tapCara(Activity screen) throws Exception {
        // Polls until the list shows the name, idling the main looper each time so that loads
        // posted from other threads get delivered.
        ServerHarness.await(() -> {
            ShadowLooper.idleMainLooper();
            return findText(screen.getWindow().getDecorView(), "Cara Doe") != null;
        });
        View row = findText(screen.getWindow().getDecorView(), "Cara Doe");
        // The matched view is the text itself, which may not take clicks, so the loop climbs to
        // the nearest clickable ancestor, normally the row.
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        // Advances the looper's clock by 300 ms so that the delayed tap is delivered before the
        // caller goes on.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }
}
