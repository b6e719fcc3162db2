/*
 * Tests the Links page cells that take their value from server data or from a picker. Setup loads
 * the site-visit template and an enterprise into the loopback server, registers an account, names
 * it under the state lock and signs in. The form is not opened in setup: each test first prepares
 * what its cell needs, such as a pinned post, a selected enterprise or a known facet, and only
 * then opens the Links page. Each cell is driven from click to shown value. Picker screens are run
 * for real on the form's request intent, and their result intents are passed back with
 * receiveResult.
 */
package app.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import app.contact.activity.PendingHolder;
import app.form.logic.Template;
import app.form.mapping.FormJsonParser;
import app.selector.form.item.ChatItem;
import app.serialization.JsonObject;
import app.sync.task.TogglePinTask;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.selector.category.CategorySelector;
import com.lorvalix.view.selector.form.SelectorForm;
import com.lorvalix.view.selector.poll.SelectorPoll;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.After;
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

import server.LoopbackServer;
import server.ServerHarness;
import server.ServerState;

/**
 * The link cells of the form's "Links" page: the post cell takes a pinned post from the post
 * picker (request 1016), the people cell one of the selected enterprise's contacts holding the
 * cell's role (v1/enterpriseGetAllContacts), the category cell a category of its facet from the
 * category picker (request 1062).
 */
@RunWith(RobolectricTestRunner.class)
public class FormLinkCellsTest {

    private LoopbackServer server;
    private ActivityController<SelectorForm> controller;
    private SelectorForm form;

    /**
     * Loads the stub template and enterprise into the server before sign-in, so the first sync
     * already sees them.
     */
    @Before
    public void signIn() throws Exception {
        ActivityLauncher.clearCaches();
        server = ServerHarness.start();
        server.loadTemplates(new File("stubs/forms/site-visit.json"));
        server.loadEnterprises(new File("stubs/enterprise/acme.json"));
        Token user = ServerHarness.register(server, 43, 6641234567L);
        // Server state is shared with the server's threads, so it is read and changed only under
        // its own lock. The poll scan below does the same.
        synchronized (server.state) {
            // The name she gave at registration.
            server.state.findAccount(user).name = "Ann Lee";
        }
        ServerHarness.signIn();
    }

    @After
    public void close() throws Exception {
        // Null when a test fails before openLinksPage, since setup never opens the form.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        ServerHarness.signOut(SyncService.INSTANCE.syncChatClient);
        ServerHarness.stop(server);
    }

    /**
     * Builds the form's intent from the stub template the same way FormDeviceCellsTest.openForm
     * does, then turns from page 1 to page 5.
     */
    private void openLinksPage() throws Exception {
        String json = new String(Files.readAllBytes(Paths.get("stubs/forms/site-visit.json")), StandardCharsets.UTF_8);
        ChatItem item = new ChatItem(null, null, (Template) FormJsonParser.parseItem(new JsonObject(json)), null, null);
        PendingHolder.INSTANCE.setPending(item);
        Intent intent = item.createIntent();
        intent.setClass(RuntimeEnvironment.getApplication(), SelectorForm.class);
        controller = Robolectric.buildActivity(SelectorForm.class, intent).setup();
        form = controller.get();
        // Four Next clicks go from page 1 to page 5, the Links page, idling after each so every
        // turn completes.
        for (int page = 1; page < 5; page++) {
            form.findViewById(R.id.btnNext).performClick();
            ShadowLooper.idleMainLooper();
        }
    }

    private View valueOf(String label) {
        return ((ViewGroup) FormPagesTest.findText(form.findViewById(R.id.viewPager), label).getParent()).getChildAt(1);
    }

    @Test
    public void pinnedPostFillsThePostCell() throws Exception {
        Token forms = LoopbackServer.FORMS;
        Token postId = null;
        synchronized (server.state) {
            // Keeps the sync id of the last poll posted to the FORMS channel; if none is, postId
            // stays null and the later await never succeeds.
            for (ServerState.Poll post : server.state.polls.values()) {
                postId = forms.equals(post.multicastId) ? post.syncId : postId;
            }
        }
        // Follow the channel "Forms", as BrowserChannels' Follow does, and pin its post once it is here.
        ServerHarness.onService(() -> {
            // Runs on the service's thread, where sync work is queued, as the channel's Follow
            // action does.
            ActivityLauncher.queuePollSync(1L, forms, false);
            return null;
        });
        // An effectively final copy, so the lambdas below can use the id found in the loop.
        Token post = postId;
        // Pinning needs the poll stored on the device, so this waits until loadPoll finds it.
        ServerHarness.await(() -> ActivityLauncher.loadPoll(post) != null);
        ServerHarness.onService(() -> {
            // The pin is made before the form opens, so the post picker lists the post when it is
            // built.
            new TogglePinTask(post).run();
            return null;
        });
        openLinksPage();
        valueOf("Post").performClick();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(1016, pick.requestCode);
        // Runs the real post picker on the form's request so its result intent is the one that
        // screen builds.
        ActivityController<SelectorPoll> picker = Robolectric.buildActivity(SelectorPoll.class, pick.intent).setup();
        ShadowLooper.idleMainLooper();
        // Selecting the listed post's radio button is what fills the picker's result intent.
        picker.get().findViewById(R.id.radioButtonSelection).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker.get()).getResultIntent());
        picker.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        // The cell shows the picked post by its title.
        assertNotNull(FormPagesTest.findText(valueOf("Post"), "Site visit"));
    }

    @Test
    public void enterpriseContactFillsThePeopleCell() throws Exception {
        // Selects the enterprise before the form opens; the People cell asks the server for that
        // enterprise's contacts.
        ServerHarness.selectEnterprise(server);
        openLinksPage();
        valueOf("People").performClick();
        // The enterprise's technicians come back from the server and are offered.
        ServerHarness.await(() -> ShadowDialog.getLatestDialog() != null
                && FormPagesTest.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Ann Lee") != null);
        // The wait above ends only once the server's answer is in the dialog list, so the row can
        // be picked here without more idling.
        FormPagesTest.pick("Ann Lee");
        assertNotNull(FormPagesTest.findText(valueOf("People"), "Ann Lee"));
    }

    @Test
    public void categoryPickFillsTheCategoryCell() throws Exception {
        // The enterprise's set-up names the category facet the cell names; the app follows it.
        Token sites = Token.parseTokenOrNull("9Sites");
        // The facet arrives with the sync after sign-in, so the test waits until it is known
        // before opening the form.
        ServerHarness.await(() -> SyncService.INSTANCE.facetCentral.findFacet(sites) != null);
        openLinksPage();
        valueOf("Category").performClick();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(1062, pick.requestCode);
        // Built on the form's own request intent, so the picker opens on the facet that the
        // Category cell names.
        ActivityController<CategorySelector> picker = Robolectric.buildActivity(CategorySelector.class, pick.intent).setup();
        ShadowLooper.idleMainLooper();
        View row = FormPagesTest.findText(picker.get().getWindow().getDecorView(), "South");
        // Climbs from the label to the list item, which is the direct child of the RecyclerView
        // and takes the click.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        // The pick is made after the row's press flash.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // Handed back only after the 300 ms idle, once the picker has set its result.
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker.get()).getResultIntent());
        picker.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertNotNull(FormPagesTest.findText(valueOf("Category"), "South"));
    }
}
