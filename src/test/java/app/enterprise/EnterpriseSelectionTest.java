/*
 * Tests how an enterprise is selected: from the main screen's drawer, from the list at the last
 * registration step, and by opening one of its groups from the channels tab, plus how a
 * scheduler's excluded dates are parsed. Setup loads one enterprise file and registers and signs
 * in a single account, and teardown stops the server even if sign-out throws. Before building a
 * screen, the UI tests wait until the sync service has each enterprise's facet and its info. They
 * then measure and lay out the RecyclerView at a fixed size so its rows exist to be clicked.
 */
package app.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import app.chat.send.TextItem;
import app.enterprise.editor.EnterpriseEditor;
import app.main.tabs.ChatTabAdapter;
import app.onboarding.EnterpriseListFragment;
import app.sync.chat.SyncChatClient;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.chat.ChatActivity;
import com.lorvalix.view.login.RegisterActivity;
import com.lorvalix.view.main.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import server.LoopbackServer;
import server.ServerHarness;
import server.ServerState;

/**
 * A member of an enterprise (the stand-in's enterprise file) finds it in the drawer, with its self
 * contact loaded, and selects it with a tap.
 */
@RunWith(RobolectricTestRunner.class)
public class EnterpriseSelectionTest {

    private LoopbackServer server;
    private SyncChatClient client;

    @Before
    public void signIn() throws Exception {
        ActivityLauncher.clearCaches();
        server = ServerHarness.start();
        server.loadEnterprises(new File("stubs/enterprise/acme.json"));
        ServerHarness.register(server, 43, 6641234567L);
        client = ServerHarness.signIn();
    }

    @After
    public void stopServer() throws Exception {
        try {
            ServerHarness.signOut(client);
        } finally {
            ServerHarness.stop(server);
        }
    }

    @Test
    public void theDrawerListsTheEnterpriseAndATapSelectsItWithItsRoles() throws Exception {
        // The first key of the server's map, the one enterprise loaded in setup.
        Token acme = server.state.enterprises.keySet().iterator().next();
        EnterpriseCentral enterprises = SyncService.INSTANCE.enterpriseCentral;
        ServerHarness.await(() -> enterprises.getFacetFor(acme) != null && enterprises.getFacetFor(acme).enterpriseInfo != null);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screen.get().onNavigationIconClick();
        RecyclerView drawer = screen.get().mainScreen.recyclerView;
        ServerHarness.await(() -> drawer.getAdapter().getItemCount() == 1);
        drawer.measure(0, 0);
        drawer.layout(0, 0, 480, 800);

        // Taps the drawer's only row, then advances the looper by 300 ms so the selection's
        // delayed work runs.
        drawer.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);

        // getFacet gives the selected enterprise's facet; its name, settings and role rights come
        // from the loaded enterprise file.
        EnterpriseFacet facet = enterprises.getFacet();
        assertEquals("Acme Field Services", facet.getChatName());
        // The selection is also kept in the preference store as the active enterprise.
        assertEquals(acme, ActivityLauncher.getPrefStore().getActiveEnterprise());
        assertTrue(facet.getSettings().contains("Technician"));
        assertTrue(facet.canChangeRole());
        screen.pause().stop().destroy();
    }

    @Test
    public void theEnterpriseTappedAtTheLastRegistrationStepIsSelectedOnContinue() throws Exception {
        // A second enterprise of the member, proposed after Acme: only the tap selects it.
        File beta = File.createTempFile("beta", ".json");
        beta.deleteOnExit();
        // One enterprise whose owner and only member has the registered phone number, so the
        // signed-in account belongs to both enterprises.
        Files.write(beta.toPath(), ("[{\"name\": \"Beta Couriers\", \"plan\": \"Basic\", \"owner\": \"+43 6641234567\","
                + " \"setup\": {\"setup\": {\"title\": \"Beta Couriers\"}},"
                + " \"members\": [{\"phone\": \"+43 6641234567\", \"contact\": {\"Active\": 1, \"Name\": \"Ann Lee\"}}]}]")
                .getBytes(StandardCharsets.UTF_8));
        server.loadEnterprises(beta);
        // As the server tells the member's device that its enterprises changed.
        synchronized (server.state) {
            // Tells the account's client that its facets changed, under the state lock, so the
            // device fetches the second enterprise.
            server.chat.rosterChanged(server.state.findAccount(ActivityLauncher.getSingleUserId()), ServerState.FACETS);
        }
        // Row 1 is the second key of the server's map; the test expects the list to show the
        // enterprises in that order.
        continueFromTheLastRegistrationStep(1, true);
    }

    @Test
    public void anUnreadableExcludedDateOfASchedulerLeavesItsOtherExcludedDates() {
        // Three excluded dates, the second written with dashes instead of slashes.
        EnterpriseEditor beta = ActivityLauncher.parseEnterprise("Basic", "{\"setup\": {\"title\": \"Beta Couriers\","
                + " \"tagLine\": \"Parcels\", \"image\": \"beta.png\"}, \"schedulers\": [{\"type\": \"Job\", \"name\": \"Nightly\","
                + " \"url\": \"/web/nightly\", \"date\": \"01/05/2026\", \"time\": \"02:00 AM\", \"timeZone\": \"UTC\","
                + " \"excludeDates\": [\"12/24/2026\", \"12-25-2026\", \"12/31/2026\"]}]}");

        // Two of the three dates remain: the unreadable one is dropped and the other two are kept.
        assertEquals(2, beta.jobSchedulersById.values().iterator().next().excludedDates.size());
    }

    @Test
    public void continueWithNoEnterpriseTappedSelectsTheFirstProposed() throws Exception {
        // Without a tap, continuing has to select row 0, the first enterprise proposed.
        continueFromTheLastRegistrationStep(0, false);
    }

    /** Continue on the list of the proposed enterprises selects the one of the row (tapped or not). */
    private void continueFromTheLastRegistrationStep(int row, boolean tap) throws Exception {
        // A copy of the key order; row indexes into both this list and the view's children, which
        // holds only while the list shows enterprises in key order.
        List<Token> proposed = new ArrayList<>(server.state.enterprises.keySet());
        EnterpriseCentral enterprises = SyncService.INSTANCE.enterpriseCentral;
        for (Token id : proposed) {
            // Waits for every proposed enterprise, not just the first, before the list screen is
            // built.
            ServerHarness.await(() -> enterprises.getFacetFor(id) != null && enterprises.getFacetFor(id).enterpriseInfo != null);
        }
        // The permissions for step 1 are granted before the registration screen is built.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ActivityLauncher.permissionsFor(1));
        ActivityController<RegisterActivity> screen = Robolectric.buildActivity(RegisterActivity.class).setup();
        RegisterActivity register = screen.get();
        // Starts fetching the pending enterprises; the wait below returns once the screen has
        // switched to the enterprise list.
        register.startPendingEnterpriseFetch();
        ServerHarness.await(() -> register.getContentFragment() instanceof EnterpriseListFragment);
        ShadowLooper.idleMainLooper();
        RecyclerView list = register.findViewById(R.id.mainList);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Every proposed enterprise is shown as a row.
        assertEquals(proposed.size(), list.getChildCount());

        if (tap) {
            list.getChildAt(row).performClick();
        }
        // Continue is pressed whether or not a row was tapped.
        register.findViewById(R.id.beginBtn).performClick();

        assertEquals(server.state.enterprises.get(proposed.get(row)).name, enterprises.getFacet().getChatName());
        assertEquals(proposed.get(row), ActivityLauncher.getPrefStore().getActiveEnterprise());
        screen.pause().stop().destroy();
    }

    @Test
    public void aGroupOfTheEnterpriseOpensFromTheChannelsTabAndWhatIsSentThereIsListedOnTheRecentTab() throws Exception {
        Token acme = server.state.enterprises.keySet().iterator().next();
        EnterpriseCentral enterprises = SyncService.INSTANCE.enterpriseCentral;
        ServerHarness.await(() -> enterprises.getFacetFor(acme) != null && enterprises.getFacetFor(acme).enterpriseInfo != null);
        // The enterprise's chats are updated before the main screen is built, so the channels tab
        // can list them.
        enterprises.updateChat(acme);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView channels = screen.get().tabController.channelsView.recyclerView;
        // The first chat of the enterprise in the server's state is the group opened below.
        Token team = server.state.enterprises.get(acme).chats.get(0);
        // Waits for both rows of the channels tab and for a handler of the group's chat.
        ServerHarness.await(() -> channels.getAdapter().getItemCount() == 2 && SyncCentral.getChatHandler(team) != null);
        channels.measure(0, 0);
        channels.layout(0, 0, 480, 800);

        // By name: the channel "Acme news", then the group "Field team".
        channels.getChildAt(1).performClick();
        // The intent the tap started is used to build the chat screen.
        Intent open = Shadows.shadowOf(screen.get()).getNextStartedActivity();
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, open).setup();
        assertEquals(team, chat.get().getCurrentChatId());
        // Under the enterprise the group's input bar offers its posts, not a text field: the text
        // goes through the app's text sender, as a share into the group sends it.
        ServerHarness.onService(() -> new TextItem("on site", null).sendTo(team));
        ChatTabAdapter recents = screen.get().tabController.recentChatsView;
        // The recent tab lists the group once something has been sent to it.
        ServerHarness.await(() -> recents.getItemCount() == 1);
        chat.pause().stop().destroy();
        screen.pause().stop().destroy();
    }
}
