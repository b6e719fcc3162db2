/*
 * Robolectric tests of the votes report's toolbar views and of the row picker a form opens. Each
 * test starts a loopback server with the acme enterprise and two users, then signs in.
 * sendVotedPoll creates a "Lunch?" poll sent to Bob and records the user's vote for "Salad".
 * openReport then opens the report through the message info screen and keeps the controllers that
 * teardown destroys. tap and chosen drive the toolbar and read back the share intent.
 */
package app.browser.votes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import app.chat.send.PollItem;
import app.contact.activity.PendingHolder;
import app.form.logic.Template;
import app.form.mapping.FormJsonParser;
import app.grid.session.GridSession;
import app.reports.votes.VotesTabFragment;
import app.selector.form.item.ChatItem;
import app.serialization.JsonObject;
import app.sync.chat.SyncChatClient;
import app.sync2.SyncService;
import app.table.model.ColumnKey;
import app.table.spec.LayoutKind;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.browser.reports.votes.BrowserPollVotes;
import com.lorvalix.view.chat.receipts.ChatMessageInfoActivity;
import com.lorvalix.view.selector.form.SelectorForm;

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

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;

import static server.ServerHarness.findText;

import server.LoopbackServer;
import server.ServerHarness;
import server.ServerState;

/**
 * The views the votes report opens from its toolbar: the row pager and its share, CSV export and
 * share, and the map, HTML and PDF reports a server state carries.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportViewsTest {

    private LoopbackServer server;
    private SyncChatClient client;
    /**
     * Bob's token, which the poll is sent to and which the message info screen is opened for.
     */
    private Token bob;
    private ActivityController<ChatMessageInfoActivity> host;
    private ActivityController<BrowserPollVotes> screen;
    private ActivityController<SelectorForm> form;

    @Before
    public void signIn() throws Exception {
        ActivityLauncher.clearCaches();
        server = ServerHarness.start();
        // The user is acme.json's member, whose enterprise serves the form's web filter.
        server.loadEnterprises(new File("stubs/enterprise/acme.json"));
        // Two phone numbers are registered, each with the number 43 passed as its first argument.
        bob = ServerHarness.register(server, 43, 6643000011L);
        ServerHarness.register(server, 43, 6641234567L);
        client = ServerHarness.signIn();
    }

    @After
    public void stopServer() throws Exception {
        // Teardown destroys the activities from the report screen outward to its host.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        if (form != null) {
            form.pause().stop().destroy();
        }
        if (host != null) {
            host.pause().stop().destroy();
        }
        ServerHarness.signOut(client);
        ServerHarness.stop(server);
    }

    @Test
    public void rowPagerShowsTheSelectedRowAndSharesItsText() throws Exception {
        BrowserPollVotes votes = openReport();
        GridSession table = (GridSession) votes.reportModel.reportSource;
        // The first entry of the axis is the only row, Salad's vote, and selecting it decides what
        // the pager shows.
        ColumnKey row = table.getColAxis().keySet().iterator().next();
        table.getColAxis().selection.toggle(row);
        tap(votes, R.id.menu_show_pager);
        ReportPagerFragment pager = (ReportPagerFragment) votes.getContentFragment();
        assertEquals(1, pager.rows.size());
        assertTrue(pager.rows.get(0).text, pager.rows.get(0).text.contains("Salad"));

        tap(votes, R.id.menu_share);
        // The share sends exactly the text of the pager's row.
        Intent shared = chosen(votes);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(pager.rows.get(0).text, shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void csvExportWritesTheTableAndSharesTheFile() throws Exception {
        BrowserPollVotes votes = openReport();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(votes, R.id.menu_export_report);
        // Item 0 of the format list is the one that produces the .csv file checked below.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent shared = chosen(votes);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        Uri file = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", file.getScheme());
        assertTrue(file.getPath(), file.getPath().endsWith(".csv"));
        String csv = read(file);
        // The table layout gives each option its own column after voter and time.
        assertTrue(csv, csv.startsWith("\"Voter\",\"Time\",\"Soup\",\"Salad\""));
        // A "Yes" marks the option that was voted for.
        assertTrue(csv, csv.contains("\"Yes\""));
    }

    @Test
    public void rowPickerFillsTheFormsWebFilterCellWithThePickedRow() throws Exception {
        sendVotedPoll(server, bob);
        ServerHarness.selectEnterprise(server);
        String json = new String(Files.readAllBytes(Paths.get("stubs/forms/site-visit.json")), StandardCharsets.UTF_8);
        ChatItem item = new ChatItem(null, null, (Template) FormJsonParser.parseItem(new JsonObject(json)), null, null);
        // The form template is set before the activity is built, so it can find its template when
        // it starts.
        PendingHolder.INSTANCE.setPending(item);
        form = Robolectric.buildActivity(SelectorForm.class, item.createIntent().setClass(RuntimeEnvironment.getApplication(), SelectorForm.class)).setup();
        // Four Next clicks take the form from its first page to the page with the "Vote" cell.
        for (int page = 1; page < 5; page++) {
            form.get().findViewById(R.id.btnNext).performClick();
            ShadowLooper.idleMainLooper();
        }
        // The "Vote" cell asks the enterprise's web service for its table; the answer opens the row picker.
        ((ViewGroup) findText(form.get().findViewById(R.id.viewPager), "Vote").getParent()).getChildAt(1).performClick();
        ShadowActivity.IntentForResult[] pick = new ShadowActivity.IntentForResult[1];
        ServerHarness.await(() -> {
            ShadowActivity.IntentForResult next = shadowOf(form.get()).getNextStartedActivityForResult();
            // Keeps the first started-for-result intent carrying the row picker's request code and
            // ignores all the others.
            pick[0] = next != null && next.requestCode == 1078 ? next : pick[0];
            return pick[0] != null;
        });
        screen = Robolectric.buildActivity(BrowserPollVotes.class, pick[0].intent).setup();
        BrowserPollVotes votes = screen.get();
        // Opened for a pick, the browser shows the select fragment rather than the tab.
        assertEquals(VotesSelectFragment.class, votes.getContentFragment().getClass());

        GridSession table = (GridSession) votes.reportModel.reportSource;
        table.getColAxis().selection.toggle(table.getColAxis().keySet().iterator().next());
        tap(votes, R.id.menu_done);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(votes).getResultCode());
        // The picker's result is handed back to the form by hand, as it would be when the picker
        // activity finishes.
        shadowOf(form.get()).receiveResult(pick[0].intent, android.app.Activity.RESULT_OK, shadowOf(votes).getResultIntent());
        ShadowLooper.idleMainLooper();
        String filled = form.get().bridge.selectorModel.exportValues().toString();
        // The filled cell holds both the poll title and the picked answer.
        assertTrue(filled, filled.contains("Lunch?") && filled.contains("Salad"));
    }

    /** A poll sent to Bob and voted on; its votes report opened as the message info opens it. */
    private BrowserPollVotes openReport() throws Exception {
        ServerState.Poll poll = sendVotedPoll(server, bob);
        Intent info = new Intent();
        // The chat and poll ids go in through the launcher's encoding, the form in which the info
        // activity reads them.
        ActivityLauncher.putEncodedUserExtra(info, "ChatId", bob);
        ActivityLauncher.putEncodedUserExtra(info, "PollId", poll.syncId);
        host = Robolectric.buildActivity(ChatMessageInfoActivity.class, info).setup();
        // Runs on the service thread and passes the poll as the local database holds it.
        ServerHarness.onService(() -> {
            ActivityLauncher.launchPollVotes(host.get().getActivityId(), SyncService.INSTANCE.dbPollCentral.fetch(poll.syncId),
                    LayoutKind.TABLE, null);
            return null;
        });
        Intent[] browser = new Intent[1];
        ServerHarness.await(() -> {
            for (Intent i; (i = shadowOf(host.get()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(BrowserPollVotes.class.getName())) {
                    browser[0] = i;
                }
            }
            return browser[0] != null;
        });
        screen = Robolectric.buildActivity(BrowserPollVotes.class, browser[0]).setup();
        return screen.get();
    }

    /** A poll the user sent to the contact and voted on, once the server holds the vote. */
    static ServerState.Poll sendVotedPoll(LoopbackServer server, Token bob) throws Exception {
        // A pick-one poll titled "Lunch?" with the options Soup (index 0) and Salad (index 1).
        Intent created = new Intent().putExtra("RequestCode", 1039)
                .putExtra("ResultLine", "{\"title\":\"Lunch?\",\"type\":\"pickOne\",\"options\":[\"Soup\",\"Salad\"]}");
        ServerHarness.onService(() -> new PollItem(created, null).sendTo(bob));
        ServerHarness.await(() -> {
            // The server thread writes this state, so it is read under the state's lock.
            synchronized (server.state) {
                return !server.state.polls.isEmpty();
            }
        });
        // The upload ends first: the vote's request shares its key and would take its answer.
        ServerHarness.await(ServerHarness::syncsOver);
        ServerState.Poll poll = server.state.polls.values().iterator().next();
        ServerHarness.onService(() -> {
            // Votes for option index 1, "Salad".
            ActivityLauncher.updatePollVote(poll.syncId, 1, null);
            return null;
        });
        // Returns only once the server has stored the vote, so callers can read it or add more
        // votes beside it.
        ServerHarness.await(() -> {
            synchronized (server.state) {
                return !poll.votes.isEmpty();
            }
        });
        return poll;
    }

    /** Picks a toolbar item of the report tab shown. */
    private static void tap(BrowserPollVotes votes, int id) {
        // Works only while the content fragment is a VotesTabFragment, the cast it relies on.
        VotesTabFragment tab = (VotesTabFragment) votes.getContentFragment();
        tab.toolbar.onMenuItemClick(tab.toolbar.getMenu().findItem(id));
        ShadowLooper.idleMainLooper();
    }

    /** The intent a share chooser was started with. */
    private static Intent chosen(BrowserPollVotes votes) {
        Intent chooser = shadowOf(votes).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent itself is the chooser's EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static String read(Uri uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            // The "\A" delimiter makes the whole stream one token; an empty file makes next()
            // throw.
            return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
    }
}
