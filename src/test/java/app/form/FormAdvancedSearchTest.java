/*
 * Drives the advanced search screen against a LoopbackServer prepared with one form template and
 * one submitted record on its post. @Before writes a renamed copy of the template, loads it, adds
 * the record to the first poll, then registers and signs in. @After closes the screen, signs out
 * and stops the server. The test starts the screen with the extras SelectorForm would send and
 * types into the first text field of the search panel, which firstEdit finds depth first. It runs
 * the search, waits for one result, picks it and checks the returned selection.
 */
package app.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.chat.forward.BrowseChannel;
import app.sync2.SyncService;
import app.ui.util.ActivityLauncher;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvalix.R;
import com.lorvalix.view.selector.search.advance.SelectorFormSearchAdvance;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.token.Token;

import server.LoopbackServer;
import server.ServerHarness;
import server.ServerState;

/**
 * The advanced search a form's channel cell opens (as SelectorForm starts it, request 1052): the
 * search form of the channel's table, the posts the server finds, and the picked post coming back
 * as the selection.
 */
@RunWith(RobolectricTestRunner.class)
public class FormAdvancedSearchTest {

    private LoopbackServer server;
    private ActivityController<SelectorFormSearchAdvance> controller;

    @Before
    public void startServer() throws Exception {
        ActivityLauncher.clearCaches();
        server = ServerHarness.start();
        JsonObject json = JsonParser.parseString(new String(
                Files.readAllBytes(Paths.get("stubs/forms/site-visit.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        // The template is renamed to the formName used in the test's table list.
        json.addProperty("formName", "Visits");
        // The temporary copy is deleted when the JVM exits.
        File template = File.createTempFile("visits", ".json");
        template.deleteOnExit();
        Files.write(template.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        server.loadTemplates(template);
        // A record (a submitted answer) on the channel's post: the search finds the post by it.
        ServerState.Vote record = new ServerState.Vote();
        // The record answers option 0 with one value string for field 0, and the search text typed
        // later is a prefix of that value.
        record.options.add(0);
        record.values.put(0, "\"Ann Lee\",3,null,null");
        // The record is stored under a fresh id on the first poll's votes.
        server.state.polls.values().iterator().next().votes.put(server.state.newId('0'), record);
        ServerHarness.register(server, 44, 7700900045L);
        ServerHarness.signIn();
    }

    @After
    public void stopServer() throws Exception {
        // The controller is null when the test failed before building the screen.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        ServerHarness.signOut(SyncService.INSTANCE.syncChatClient);
        ServerHarness.stop(server);
    }

    @Test
    public void searchFindsTheChannelsPostAndPicksIt() throws Exception {
        Token forms = LoopbackServer.FORMS;
        // The table list the screen receives has one table under the template's name, with one row
        // holding one field.
        BrowseChannel.FormData[] tables = new Gson().fromJson("[{\"formName\":\"Visits\",\"unitRows\":[{\"rowName\":\"Customer\","
                + "\"unitFields\":[{\"label\":\"Name\",\"fieldType\":\"0\",\"fieldOption\":\"0\"}]}]}]", BrowseChannel.FormData[].class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectorFormSearchAdvance.class);
        // The channel token travels as the SyncId extra.
        ActivityLauncher.putTokenExtra(intent, "SyncId", forms);
        intent.putExtra("tableList", new ArrayList<>(Arrays.asList(tables)));
        // An empty cell path and a maximum of one selection make the result a single pick.
        intent.putExtra("CellPath", new Bundle());
        intent.putExtra("maxSelection", 1);
        intent.putExtra("fieldLabel", "Channel");
        controller = Robolectric.buildActivity(SelectorFormSearchAdvance.class, intent).setup();
        SelectorFormSearchAdvance search = controller.get();
        // Idling lets the screen build its search panel before the field is looked up.
        ShadowLooper.idleMainLooper();

        firstEdit(search.findViewById(R.id.panelSearch)).setText("Ann");
        search.findViewById(R.id.search).performClick();
        RecyclerView results = search.searchFragment.selectorView.recyclerView;
        // The wait needs the adapter, its item count and one row view, because getChildAt reads
        // that view.
        ServerHarness.await(() -> results.getAdapter() != null && results.getAdapter().getItemCount() == 1
                && results.getChildCount() == 1);
        // One post may be picked: checking its radio button picks it.
        results.getChildAt(0).findViewById(R.id.radioButtonSelection).performClick();
        ShadowLooper.idleMainLooper();
        // The screen must set RESULT_OK with exactly one entry in Selection.
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertTrue(shadowOf(search).getResultIntent().getParcelableArrayListExtra("Selection").size() == 1);
    }

    static EditText firstEdit(View view) {
        // The first EditText is found depth first in child order, and null is returned when there
        // is none.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEdit(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
