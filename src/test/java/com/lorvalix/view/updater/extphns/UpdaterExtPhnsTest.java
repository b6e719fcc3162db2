package com.lorvalix.view.updater.extphns;

import static server.ServerHarness.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvalix.R;
import com.lorvalix.view.selector.PeoplePickersTest;

import app.dialog.PermissionDialog;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.LoopbackServer;
import server.ServerHarness;

/**
 * Inviting phone contacts: without the contacts permission the list offers access, the
 * permission dialog explains it and asks the system for it under request 1027; with it, the
 * phone book's numbers are listed and the ticked one is invited through the server.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdaterExtPhnsTest {

    @Test
    public void contactsAccessIsAskedThroughThePermissionDialog() {
        UpdaterExtPhns screen = Robolectric.setupActivity(UpdaterExtPhns.class);
        ShadowLooper.idleMainLooper();

        findText(screen.getWindow().getDecorView(), screen.getString(R.string.str_allow_contacts_access)).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PermissionDialog && dialog.isShowing());
        dialog.findViewById(R.id.txtPermDialCont).performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(1027, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.READ_CONTACTS));
    }

    @Test
    public void tickedPhoneContactIsInvited() throws Exception {
        LoopbackServer server = ServerHarness.start();
        try {
            ServerHarness.register(server, 44, 7700900032L);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
            Robolectric.buildContentProvider(PeoplePickersTest.AddressBook.class).create(ContactsContract.AUTHORITY);
            ServerHarness.signIn();
            UpdaterExtPhns screen = Robolectric.setupActivity(UpdaterExtPhns.class);
            ShadowLooper.idleMainLooper();

            View row = findText(screen.getWindow().getDecorView(), "Cara Doe");
            while (!row.isClickable()) {
                row = (View) row.getParent();
            }
            row.performClick();
            screen.findViewById(R.id.menu_main_action).performClick();

            ServerHarness.await(() -> server.console.stream().anyMatch(line -> line.startsWith("invite to the app")
                    && line.contains("7700900099")));
        } finally {
            ServerHarness.stop(server);
        }
    }
}
