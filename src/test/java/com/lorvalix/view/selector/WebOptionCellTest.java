/*
 * Runs a form's web-option cell end to end against the loopback server. openRolePicker loads the
 * enterprise file, registers and signs in a member and selects the enterprise. It then opens
 * SelectorForm from the site-visit template, pages to the Role cell and clicks it. It waits for
 * the form to start the picker and builds SelectorWebOption from that intent. Each test must call
 * openRolePicker first, because it assigns server, controller, form and pick, which close() relies
 * on to tear down the form, sign out and stop the server.
 */
package com.lorvalix.view.selector;

import static server.ServerHarness.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import app.contact.activity.PendingHolder;
import app.form.logic.Template;
import app.form.mapping.FormJsonParser;
import app.selector.form.item.ChatItem;
import app.serialization.JsonObject;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.selector.form.SelectorForm;
import com.lorvalix.view.selector.weboption.SelectorWebOption;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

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
 * The site visit's web option cell asks the enterprise's web service (its plugin prefix) for the
 * options; the picker offers them and the pick comes back to the form.
 */
@RunWith(RobolectricTestRunner.class)
public class WebOptionCellTest {

    /**
     * Assigned only inside openRolePicker. controller stays null if a test fails before the form
     * is built.
     */
    private LoopbackServer server;
    private ActivityController<SelectorForm> controller;
    private SelectorForm form;
    /**
     * The form's start-for-result record of the picker. Its intent goes back to the form in
     * receiveResult so the form can match the result to its request.
     */
    private ShadowActivity.IntentForResult pick;

    @After
    public void close() throws Exception {
        // The form is torn down only if it was built. Sign-out and server stop run in every case.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        ServerHarness.signOut(SyncService.INSTANCE.syncChatClient);
        ServerHarness.stop(server);
    }

    @Test
    public void roleCellOffersTheEnterpriseRolesAndTakesThePick() throws Exception {
        ActivityController<SelectorWebOption> picker = openRolePicker();
        SelectorWebOption options = picker.get();
        // findText returns the view showing the text, which may sit deep inside the row. Climbing
        // until the parent is the RecyclerView yields the row itself, the view whose click selects
        // the option.
        View row = findText(options.listAdapter.recyclerView, "Dispatcher");
        while (row.getParent() != options.listAdapter.recyclerView) {
            row = (View) row.getParent();
        }
        row.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());
        // The picker ran as a separate activity, so its result is delivered to the form by hand,
        // paired with the original request intent, as on a real return.
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(options).getResultIntent());
        ShadowLooper.idleMainLooper();
        // exportValues holds the form's answers. The role's text appearing there shows the form
        // applied the pick.
        assertTrue(form.bridge.selectorModel.exportValues().toString().contains("Dispatcher"));
        picker.pause().stop().destroy();
    }

    @Test
    public void rolesSortedByTheirDescriptionStayOffered() throws Exception {
        ActivityController<SelectorWebOption> picker = openRolePicker();
        SelectorWebOption options = picker.get();
        // The roles carry no description; the sort dialog's second field sorts by it.
        options.getToolbar().onMenuItemClick(options.getToolbar().getMenu().findItem(R.id.menu_sort));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.sortSpinner)).setSelection(1);
        dialog.findViewById(R.id.btnOk).performClick();
        ShadowLooper.idleMainLooper();
        // Both offered roles are still listed after sorting on an empty field: the sort reorders
        // and drops nothing.
        assertEquals(2, options.listAdapter.getItemCount());
        picker.pause().stop().destroy();
    }

    /**
     * The signed-in member of the enterprise opens the site visit's role cell; the picker shows
     * the options its web service gave.
     */
    private ActivityController<SelectorWebOption> openRolePicker() throws Exception {
        ActivityLauncher.clearCaches();
        server = ServerHarness.start();
        // Enterprises are loaded before the member registers and signs in, so selectEnterprise has
        // one to select.
        server.loadEnterprises(new File("stubs/enterprise/acme.json"));
        ServerHarness.register(server, 43, 6641234567L);
        ServerHarness.signIn();
        ServerHarness.selectEnterprise(server);

        String json = new String(Files.readAllBytes(Paths.get("stubs/forms/site-visit.json")), StandardCharsets.UTF_8);
        ChatItem item = new ChatItem(null, null, (Template) FormJsonParser.parseItem(new JsonObject(json)), null, null);
        // The item is made pending before the form is built from its intent, so the form finds the
        // template when it sets up.
        PendingHolder.INSTANCE.setPending(item);
        Intent intent = item.createIntent();
        // The item's intent is pointed explicitly at SelectorForm so that Robolectric builds that
        // activity from it.
        intent.setClass(RuntimeEnvironment.getApplication(), SelectorForm.class);
        controller = Robolectric.buildActivity(SelectorForm.class, intent).setup();
        form = controller.get();
        // Four Next clicks move from page 1 to the page where the Role label is found. The looper
        // runs after each click so the page change settles.
        for (int page = 1; page < 5; page++) {
            form.findViewById(R.id.btnNext).performClick();
            ShadowLooper.idleMainLooper();
        }
        // The cell's control is the label's sibling at index 1 in their shared parent.
        View role = ((ViewGroup) findText(form.findViewById(R.id.viewPager), "Role").getParent()).getChildAt(1);
        role.performClick();

        // A one-slot array holds the match because the lambda cannot assign a local variable.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // The picker starts only after the options request returns, so the test polls. Each pass
        // runs the looper and takes the next started-for-result intent, keeping one whose request
        // code is 1068 and skipping any other.
        ServerHarness.await(() -> {
            ShadowLooper.idleMainLooper();
            ShadowActivity.IntentForResult next = shadowOf(form).getNextStartedActivityForResult();
            started[0] = next != null && next.requestCode == 1068 ? next : started[0];
            return started[0] != null;
        });
        pick = started[0];
        ActivityController<SelectorWebOption> picker = Robolectric.buildActivity(SelectorWebOption.class, pick.intent).setup();
        ShadowLooper.idleMainLooper();
        SelectorWebOption options = picker.get();
        // Lays the list out at 360x800 so its rows have view holders that findText and clicks can
        // reach.
        options.listAdapter.recyclerView.measure(0, 0);
        options.listAdapter.recyclerView.layout(0, 0, 360, 800);
        return picker;
    }
}
