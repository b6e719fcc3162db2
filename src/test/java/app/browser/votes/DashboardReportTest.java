/*
 * Tests that an enterprise's dashboards, picked from the main screen's table-report submenu, open
 * the votes browser on the loopback server's poll data, and that the report toolbar switches to
 * map, HTML and PDF views. Setup loads one enterprise, registers two accounts, reports a device
 * location and waits until the sync service has it. It then sends a voted poll and adds a second,
 * older vote from the first account. Each test goes through pickDashboard, which builds
 * MainActivity once, selects the enterprise in the drawer and fires the named submenu item.
 * awaitReport then drains started intents until one targets BrowserPollVotes and builds that
 * activity into the shared report field, which teardown destroys.
 */
package app.browser.votes;

import static server.ServerHarness.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.browser.report.map.VectorMarkerLayer;
import app.grid.session.GridSession;
import app.reports.votes.html.HtmlFragment;
import app.ui.dialog.InputDialog;
import app.sync.chat.SyncChatClient;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.browser.reports.votes.BrowserPollVotes;
import com.lorvalix.view.main.MainActivity;

import host.HostLocation;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import report.export.ExportFormats;

import server.LoopbackServer;
import server.ServerHarness;
import server.ServerState;

/**
 * The votes table as the app reaches it: the enterprise's dashboard, picked from the main screen's
 * report item, asks its web service (the stand-in's) and the answer opens as the report table.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostLocation.HostGeocoder.class)
public class DashboardReportTest {

    /**
     * Started per test in signIn and stopped in stopServer; its state object is the monitor every
     * edit of polls and votes holds.
     */
    private LoopbackServer server;
    private SyncChatClient client;
    /**
     * Null until the first pickDashboard builds it; later picks in the same test reuse it, so the
     * drawer selection runs only once per test.
     */
    private ActivityController<MainActivity> main;
    /**
     * Holds the votes browser built last; awaitReport overwrites it, so a test opening a second
     * dashboard has to destroy the first one itself.
     */
    private ActivityController<BrowserPollVotes> report;

    @Before
    public void signIn() throws Exception {
        ActivityLauncher.clearCaches();
        server = ServerHarness.start();
        server.loadEnterprises(new File("stubs/enterprise/acme.json"));
        // Only the first account's token is kept: it is the sender handed to sendVotedPoll and the
        // key of the extra vote added below.
        Token bob = ServerHarness.register(server, 43, 6643000021L);
        ServerHarness.register(server, 43, 6641234567L);
        // The votes are given where the phone is (its fix), as the map of the report shows them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HostLocation.report(RuntimeEnvironment.getApplication(), 48.2082, 16.3738);
        client = ServerHarness.signIn();
        // Pumps the main looper on each round until the sync service's location manager has a
        // latitude, so the reported fix is in place before any poll is sent.
        ServerHarness.await(() -> {
            ShadowLooper.idleMainLooper();
            return app.sync2.SyncService.INSTANCE.locationManager.locationInfo.latitude != null;
        });
        ServerState.Poll poll = ReportViewsTest.sendVotedPoll(server, bob);
        // Bob's vote, as his device gave it: a row of its own in the table.
        synchronized (server.state) {
            ServerState.Vote soup = new ServerState.Vote();
            soup.options.add(0);
            // A fixed time far before any run, so a "Yesterday" range filter drops this vote and
            // keeps the one sent in setup.
            soup.time = 1577880000000L;
            poll.votes.put(bob, soup);
        }
    }

    @After
    public void stopServer() throws Exception {
        // Either activity may still be null if a test failed before building it, hence the checks.
        if (report != null) {
            report.pause().stop().destroy();
        }
        if (main != null) {
            main.pause().stop().destroy();
        }
        // try/finally, so a sign-out that throws still stops the server for the next test.
        try {
            ServerHarness.signOut(client);
        } finally {
            ServerHarness.stop(server);
        }
    }

    @Test
    public void dashboardOfTheEnterpriseOpensTheVotesTable() throws Exception {
        BrowserPollVotes votes = openDashboard("Votes");
        // The browser first shows the table fragment; the map and HTML views replace it only after
        // a toolbar action.
        assertEquals(ReportFragment.class, votes.getContentFragment().getClass());
        GridSession table = (GridSession) votes.reportModel.reportSource;
        assertEquals(2, table.getColAxis().size());
        // The CSV export checks the whole table as text: the quoted header row ending in CRLF,
        // then a row starting with the poll's question, and both answers, one for each vote.
        String csv = new ExportFormats.CsvExporter().render(table);
        assertTrue(csv, csv.startsWith("\"Poll\",\"Voter\",\"Answer\",\"Time\"\r\n\"Lunch?\","));
        assertTrue(csv, csv.contains("\"Salad\"") && csv.contains("\"Soup\""));

        // The map of where the votes were given opens from the report's toolbar.
        ReportFragment tab = (ReportFragment) votes.getContentFragment();
        // The toolbar's listener is called directly; idling the looper lets the fragment switch
        // run before the content fragment is checked again.
        tab.toolbar.onMenuItemClick(tab.toolbar.getMenu().findItem(R.id.menu_location_report));
        ShadowLooper.idleMainLooper();
        assertEquals(VectorMarkerLayer.class, votes.getContentFragment().getClass());
    }

    @Test
    public void aDashboardWithNoVotesShowsItsEmptyState() throws Exception {
        // All polls are removed before the dashboard opens, so the service answers with no rows
        // and the table shows its empty view.
        synchronized (server.state) {
            server.state.polls.clear();
        }
        BrowserPollVotes votes = openDashboard("Votes");
        ReportFragment tab = (ReportFragment) votes.getContentFragment();
        assertEquals(View.VISIBLE, tab.tableHolder.emptyView.getVisibility());
    }

    @Test
    public void rangeFilterOnTheTimeColumnKeepsTheVotesFromYesterdayOn() throws Exception {
        BrowserPollVotes votes = openDashboard("Votes");
        // The header appears only after the dashboard's answer is turned into the table; findText
        // returns null until then.
        ServerHarness.await(() -> {
            ShadowLooper.idleMainLooper();
            return findText(votes.findViewById(android.R.id.content), "Time") != null;
        });
        // Tapping the header opens a dialog list of column actions; the loop looks the range
        // filter up by its label, not by its position.
        findText(votes.findViewById(android.R.id.content), "Time").performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if ("Apply range filter".equals(items.getAdapter().getItem(i))) {
                items.performItemClick(null, i, i);
            }
        }
        ShadowLooper.idleMainLooper();
        // After the looper idles, the latest dialog is the range filter opened by the item click.
        FilterDialog range = (FilterDialog) ShadowDialog.getLatestDialog();
        // The first filter row's value is set on its model entry, not typed into its view.
        range.rowList.getEntry(0).value = "Yesterday";
        range.findViewById(R.id.btnOk).performClick();
        ShadowLooper.idleMainLooper();
        // Bob's vote of 2020 is left out, Ann's of today kept.
        String csv = new ExportFormats.CsvExporter().render((GridSession) votes.reportModel.reportSource);
        assertTrue(csv, csv.contains("\"Salad\"") && !csv.contains("\"Soup\""));
    }

    @Test
    public void pageAndDocumentDashboardsOpenTheHtmlViewAndThePdf() throws Exception {
        BrowserPollVotes page = openDashboard("Votes page");
        ReportFragment tab = (ReportFragment) page.getContentFragment();
        tab.toolbar.onMenuItemClick(tab.toolbar.getMenu().findItem(R.id.menu_html_report));
        ShadowLooper.idleMainLooper();
        assertEquals(HtmlFragment.class, page.getContentFragment().getClass());
        // Destroyed here because openDashboard overwrites the report field, and teardown only
        // closes the last browser.
        report.pause().stop().destroy();

        BrowserPollVotes document = openDashboard("Votes document");
        tab = (ReportFragment) document.getContentFragment();
        // The storage permission is granted only in this test; the next test runs the same PDF
        // action without it and still finds the file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tab.toolbar.onMenuItemClick(tab.toolbar.getMenu().findItem(R.id.menu_pdf_report));
        // Started intents are skipped until the first ACTION_VIEW; if none comes, viewer is null
        // and the next assertion fails with an exception.
        Intent viewer = shadowOf(document).getNextStartedActivity();
        while (viewer != null && !Intent.ACTION_VIEW.equals(viewer.getAction())) {
            viewer = shadowOf(document).getNextStartedActivity();
        }
        assertEquals("application/pdf", viewer.getType());
        // The PDF is handed to the viewer through a content provider's uri, not a file uri.
        assertEquals("com.lorvalix.provider", viewer.getData().getAuthority());
    }

    @Test
    public void theDocumentDashboardsPdfIsWrittenToTheAppsOwnStorage() throws Exception {
        BrowserPollVotes document = openDashboard("Votes document");
        ReportFragment tab = (ReportFragment) document.getContentFragment();
        tab.toolbar.onMenuItemClick(tab.toolbar.getMenu().findItem(R.id.menu_pdf_report));
        Intent viewer = shadowOf(document).getNextStartedActivity();
        while (viewer != null && !Intent.ACTION_VIEW.equals(viewer.getAction())) {
            viewer = shadowOf(document).getNextStartedActivity();
        }
        // The uri path points into the cache, and the next line checks that the real file in the
        // activity's cache directory is not empty.
        assertEquals("/cache/report.pdf", viewer.getData().getPath());
        assertTrue(new File(document.getCacheDir(), "report.pdf").length() > 0);
    }

    @Test
    public void aDashboardWhosePluginAsksForASignInOpensOnceTheUserSignsIn() throws Exception {
        // Only picked, not opened: the browser starts only after a successful login, so
        // awaitReport waits until then.
        pickDashboard("Votes sign-in");
        // The plugin answers that it has no token: the app asks for the service's login.
        InputDialog login = awaitLogin(null);
        // The three values fill the dialog's rows in order: user name, password, security token.
        submit(login, "ann.lee@acme.test", "wrong", "ACME42");
        ServerHarness.await(() -> ShadowToast.showedToast("Wrong user name or password"));
        // Refused, the task asks again; with the user and password acme.json gives, the votes open.
        submit(awaitLogin(login), "ann.lee@acme.test", "fieldwork", "ACME42");
        BrowserPollVotes votes = awaitReport();
        assertEquals(2, ((GridSession) votes.reportModel.reportSource).getColAxis().size());
    }

    /**
     * Waits until the latest dialog is a showing InputDialog that is not former; with former null,
     * any showing InputDialog matches.
     */
    private InputDialog awaitLogin(InputDialog former) throws Exception {
        ServerHarness.await(() -> ShadowDialog.getLatestDialog() instanceof InputDialog
                && ShadowDialog.getLatestDialog() != former && ShadowDialog.getLatestDialog().isShowing());
        return (InputDialog) ShadowDialog.getLatestDialog();
    }

    /** The user types the challenges (user name, password, security token) and taps OK. */
    private void submit(InputDialog login, String... values) {
        // Each value goes into the row of the same index; more values than rows would make
        // getChildAt return null and throw.
        for (int i = 0; i < values.length; i++) {
            ((TextView) login.rowContainer.getChildAt(i).findViewById(R.id.edtValue)).setText(values[i]);
        }
        login.findViewById(R.id.btnOk).performClick();
    }

    /**
     * The member selects the enterprise in the drawer and picks the dashboard from the main
     * screen's report item; the answer of its web service opens the votes browser.
     */
    private BrowserPollVotes openDashboard(String name) throws Exception {
        pickDashboard(name);
        return awaitReport();
    }

    private void pickDashboard(String name) throws Exception {
        // The first key of the server's enterprise map; setup loads one enterprise file, so this
        // is its token.
        Token acme = server.state.enterprises.keySet().iterator().next();
        // The submenu can only list dashboards once the sync service has the enterprise's facet
        // and its info.
        ServerHarness.await(() -> app.sync2.SyncService.INSTANCE.enterpriseCentral.getFacetFor(acme) != null
                && app.sync2.SyncService.INSTANCE.enterpriseCentral.getFacetFor(acme).enterpriseInfo != null);
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup();
            // Opens the drawer; the fixed measure and layout below make the RecyclerView create
            // its rows, without which getChildAt(0) would be null.
            main.get().onNavigationIconClick();
            RecyclerView drawer = main.get().mainScreen.recyclerView;
            ServerHarness.await(() -> drawer.getAdapter().getItemCount() == 1);
            drawer.measure(0, 0);
            drawer.layout(0, 0, 480, 800);
            drawer.getChildAt(0).performClick();
            // Advances the main looper by 300 ms, so delayed work of the drawer selection runs
            // before the toolbar menu is read.
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        }
        Menu menu = main.get().getToolbar().toolbar.getMenu();
        // The table-report item is fired as a tap would fire it, before its submenu is read.
        menu.performIdentifierAction(R.id.menu_table_report, 0);
        SubMenu dashboards = menu.findItem(R.id.menu_table_report).getSubMenu();
        // Titles are CharSequences, hence contentEquals; every item with a matching title is
        // fired, so duplicate titles would each start the browser.
        for (int i = 0; i < dashboards.size(); i++) {
            if (name.contentEquals(dashboards.getItem(i).getTitle())) {
                ((MenuBuilder) dashboards).performItemAction(dashboards.getItem(i), 0);
            }
        }
    }

    private BrowserPollVotes awaitReport() throws Exception {
        // A one-element array, because the lambda cannot assign a local variable.
        Intent[] browser = new Intent[1];
        ServerHarness.await(() -> {
            ShadowLooper.idleMainLooper();
            // All started intents are drained on each round; intents without a component are
            // skipped, and the last one for BrowserPollVotes is kept.
            for (Intent i; (i = shadowOf(main.get()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(BrowserPollVotes.class.getName())) {
                    browser[0] = i;
                }
            }
            return browser[0] != null;
        });
        report = Robolectric.buildActivity(BrowserPollVotes.class, browser[0]).setup();
        return report.get();
    }
}
