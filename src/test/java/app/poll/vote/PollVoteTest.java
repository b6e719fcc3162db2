/*
 * Checks poll voting end to end under Robolectric, against a loopback server started fresh for
 * each test: signIn registers two accounts, keeps Bob's token and signs the client in, and
 * stopServer undoes this in reverse. Each test begins with sendPoll, which sends a two-option poll
 * through PollItem and waits until the server holds it and syncs are over. Votes are then posted
 * through ActivityLauncher on the service, and the test checks the local poll snapshot or the
 * report screens it builds from intents that awaitStarted catches. Server-side vote maps are
 * written, and most waits read them, while holding the server.state lock. layOut and texts turn a
 * window into a pipe-joined string that the table assertions match.
 */
package app.poll.vote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.chat.send.PollItem;
import app.contact.activity.ConversationSendTask;
import app.sync.chat.SyncChatClient;
import app.sync2.SyncService;
import app.table.spec.LayoutKind;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import com.lorvalix.R;

import com.lorvalix.view.browser.reports.matcher.all.MatcherAllPollVotes;
import com.lorvalix.view.browser.reports.matcher.single.MatcherSinglePollVotes;
import com.lorvalix.view.browser.reports.votes.BrowserPollVotes;
import com.lorvalix.view.chat.ChatActivity;
import com.lorvalix.view.chat.receipts.ChatMessageInfoActivity;

import server.LoopbackServer;
import server.ServerHarness;
import server.ServerState;

@RunWith(RobolectricTestRunner.class)
public class PollVoteTest {

    private LoopbackServer server;
    private SyncChatClient client;
    /**
     * Token of the first registered account; it is both the chat partner for every poll and the
     * second voter.
     */
    private Token bob;

    @Before
    public void signIn() throws Exception {
        ActivityLauncher.clearCaches();
        server = ServerHarness.start();
        // Two accounts are registered but only the first token is kept; the second only has to
        // exist on the server.
        bob = ServerHarness.register(server, 43, 6643000001L);
        ServerHarness.register(server, 43, 6643000002L);
        client = ServerHarness.signIn();
    }

    @After
    public void stopServer() throws Exception {
        // Teardown runs in reverse of signIn: the client signs out while its server is still up,
        // then the server stops.
        ServerHarness.signOut(client);
        ServerHarness.stop(server);
    }

    /** Waits for the screen to start the activity and gives its intent. */
    private static Intent awaitStarted(Activity from, Class<?> started) throws InterruptedException {
        // One-element array so the lambda, which can only capture effectively final locals, can
        // hand the matched intent back.
        Intent[] found = new Intent[1];
        ServerHarness.await(() -> {
            // Each check drains every queued started intent; intents for other activities are
            // dropped, and if several match, the last one is kept.
            for (Intent i; (i = org.robolectric.Shadows.shadowOf(from).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(started.getName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void pollSentInAChatCountsEveryonesVotes() throws Exception {
        // With a fresh server, this poll is the only one the server holds.
        ServerState.Poll poll = sendPoll();
        assertEquals(74, poll.kind);
        // Bob's device has voted for Soup (the stand-in keeps his vote).
        synchronized (server.state) {
            // Option index 0 is Soup, since sendPoll lists the options as Soup then Salad.
            ServerState.Vote soup = new ServerState.Vote();
            soup.options.add(0);
            poll.votes.put(bob, soup);
        }

        // The user taps Salad; the results come back with both votes.
        ServerHarness.onService(() -> {
            // Index 1 is Salad; the vote is posted on the service thread through onService.
            ActivityLauncher.updatePollVote(poll.syncId, 1, null);
            return null;
        });
        // Bob's 0 plus the user's 1 gives a total of 2; the snapshot can be null until results
        // come back, hence the null check.
        ServerHarness.await(() -> {
            PollStats results = ((PollState) SyncService.INSTANCE.dbPollCentral.fetch(poll.syncId)).getSnapshot();
            return results != null && results.getTotal() == 2;
        });
        // Fetched again because the value inside the lambda cannot leave it.
        PollStats results = ((PollState) SyncService.INSTANCE.dbPollCentral.fetch(poll.syncId)).getSnapshot();
        assertEquals(1, results.getVoteCount(0));
        assertEquals(1, results.getVoteCount(1));
    }

    @Test
    public void votesReportOpensAsATableFromTheMessageInfo() throws Exception {
        ServerState.Poll poll = sendPoll();
        // Only the user votes here, so the report will hold a single row.
        ServerHarness.onService(() -> {
            ActivityLauncher.updatePollVote(poll.syncId, 1, null);
            return null;
        });
        // Waits until the server has recorded the vote before the report is asked for, so the
        // table is not empty.
        ServerHarness.await(() -> {
            synchronized (server.state) {
                return !poll.votes.isEmpty();
            }
        });

        // The poll message's info screen asks for the votes and opens the browser on the answer.
        Intent info = new Intent();
        // The info screen is opened for this poll in the chat with Bob.
        ActivityLauncher.putEncodedUserExtra(info, "ChatId", bob);
        ActivityLauncher.putEncodedUserExtra(info, "PollId", poll.syncId);
        ActivityController<ChatMessageInfoActivity> infoScreen = Robolectric.buildActivity(ChatMessageInfoActivity.class, info).setup();
        ChatMessageInfoActivity host = infoScreen.get();
        ServerHarness.onService(() -> {
            // The info screen's activity id routes the browser's start intent to host, where
            // awaitStarted looks for it.
            ActivityLauncher.launchPollVotes(host.getActivityId(), SyncService.INSTANCE.dbPollCentral.fetch(poll.syncId),
                    LayoutKind.TABLE, null);
            return null;
        });
        Intent browser = awaitStarted(host, BrowserPollVotes.class);

        ActivityController<BrowserPollVotes> votesScreen = Robolectric.buildActivity(BrowserPollVotes.class, browser).setup();
        // Laid out at full size first, so the collected texts match what a device would show.
        String shown = texts(layOut(votesScreen.get().getWindow().getDecorView()));
        // Screens are torn down before the asserts, so a failing assert cannot leave them resumed.
        votesScreen.pause().stop().destroy();
        infoScreen.pause().stop().destroy();
        // Title, a row count of 1 (only the user voted), then the column heads Voter, Time, one
        // per option, and Location.
        assertTrue(shown, shown.startsWith("Lunch?|Rows: 1|Voter|Time|Soup|Salad|Location|"));
        assertTrue(shown, shown.endsWith("|Yes|"));
    }

    @Test
    public void messageInfoTurnedWithTheDeviceShowsOneScreen() throws Exception {
        ServerState.Poll poll = sendPoll();
        Intent info = new Intent();
        ActivityLauncher.putEncodedUserExtra(info, "ChatId", bob);
        ActivityLauncher.putEncodedUserExtra(info, "PollId", poll.syncId);
        ActivityController<ChatMessageInfoActivity> infoScreen = Robolectric.buildActivity(ChatMessageInfoActivity.class, info).setup();
        // recreate runs a configuration change such as rotation, destroying the activity and
        // building a new one.
        infoScreen.recreate();
        // Runs the posted main-thread work, fragment transactions included, before the container
        // is counted.
        ShadowLooper.idleMainLooper();
        // A count of 1 means the recreated screen did not stack a second fragment over the
        // restored one.
        int screens = ((ViewGroup) infoScreen.get().findViewById(R.id.fragment_container)).getChildCount();
        infoScreen.pause().stop().destroy();
        assertEquals(1, screens);
    }

    @Test
    public void matcherScreensOfTheSubPostsOpenFromThePollsOwnChat() throws Exception {
        // A poll that begins in its own chat (start mode "Begin").
        ServerState.Poll poll = sendPoll(",\"settings\":\"onBegin\"");
        // Two sub-posts, polls sent in the poll's own chat.
        for (String sub : new String[]{"\"Where to eat?\",\"type\":\"pickOne\",\"options\":[\"Pizzeria\",\"Gasthaus\"]",
                "\"What time?\",\"type\":\"pickOne\",\"options\":[\"6 pm\",\"8 pm\"]"}) {
            // Each sub-post is a full poll JSON with its title spliced in from the array;
            // sendTo(poll.syncId) puts it in the first poll's own chat.
            Intent subPost = new Intent().putExtra("RequestCode", 1039).putExtra("ResultLine", "{\"title\":" + sub + "}");
            ServerHarness.onService(() -> new PollItem(subPost, null).sendTo(poll.syncId));
        }
        ServerHarness.await(() -> {
            synchronized (server.state) {
                // Three polls: the main one plus two sub-posts.
                return server.state.polls.size() == 3;
            }
        });
        ServerHarness.await(ServerHarness::syncsOver);
        // Bob voted Pizzeria and 8 pm; the user votes Pizzeria and 6 pm.
        List<Token> subs = new ArrayList<>();
        synchronized (server.state) {
            // Bob gets index 1 on "What time?" (8 pm) and 0 elsewhere (Pizzeria), so he shares the
            // user's Pizzeria but not 6 pm.
            for (ServerState.Poll sub : server.state.polls.values()) {
                if (sub != poll) {
                    ServerState.Vote vote = new ServerState.Vote();
                    vote.options.add("What time?".equals(sub.title) ? 1 : 0);
                    sub.votes.put(bob, vote);
                    subs.add(sub.syncId);
                }
            }
        }
        for (Token sub : subs) {
            ServerHarness.onService(() -> {
                // The user takes index 0 in both sub-posts: Pizzeria and 6 pm.
                ActivityLauncher.updatePollVote(sub, 0, null);
                return null;
            });
        }
        ServerHarness.await(() -> {
            synchronized (server.state) {
                // The main poll is skipped; each sub-post must hold both votes before the report
                // is asked for.
                return server.state.polls.values().stream().allMatch(p -> p == poll || p.votes.size() == 2);
            }
        });

        // The poll row's Begin in the chat with Bob opens the poll's own chat.
        ServerHarness.onService(() -> {
            // Runs a task with Bob as recipient, then waits until Bob is a known contact so his
            // chat can open.
            ActivityLauncher.runTaskWithRecipients(1L, (byte) 63, new Token[]{bob}, null);
            return null;
        });
        ServerHarness.await(() -> SyncService.INSTANCE.contacts.findContact(bob) != null);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        ActivityLauncher.putEncodedUserExtra(open, "ChatId", bob);
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, open).setup();
        ServerHarness.await(() -> {
            // The looper is idled on every check so posted UI work can show the Begin view.
            ShadowLooper.idleMainLooper();
            View begin = chat.get().findViewById(R.id.textBegin);
            return begin != null && begin.isShown();
        });
        chat.get().findViewById(R.id.textBegin).performClick();
        // The Begin tap opens a separate chat fragment keyed by the poll's id.
        ServerHarness.await(() -> chat.get().getChatFragment(poll.syncId) != null);
        // The poll's own chat lists the sub-post.
        ServerHarness.await(() -> {
            ShadowLooper.idleMainLooper();
            return chat.get().getChatFragment(poll.syncId).chatAdapter.getItemCount() > 0;
        });

        // Its message info's sub-post report row asks who matched in the sub-posts.
        Toolbar bar = chat.get().getChatFragment(poll.syncId).rootView2.findViewById(R.id.secondaryToolbar);
        // The menu action is fired directly; the next started activity is taken as the info
        // screen's intent.
        bar.getMenu().performIdentifierAction(R.id.magicInfoMenu, 0);
        Intent info = org.robolectric.Shadows.shadowOf(chat.get()).getNextStartedActivity();
        ActivityController<ChatMessageInfoActivity> host = Robolectric.buildActivity(ChatMessageInfoActivity.class, info).setup();
        View[] report = new View[1];
        // Scans the list rows for the one whose sub head reads "Sub-post report"; its clickable
        // part is centerRight3.
        ServerHarness.await(() -> {
            ShadowLooper.idleMainLooper();
            ViewGroup list = host.get().findViewById(R.id.mainList);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView head = list.getChildAt(i).findViewById(R.id.subHead);
                if (head != null && "Sub-post report".contentEquals(head.getText())) {
                    report[0] = list.getChildAt(i).findViewById(R.id.centerRight3);
                }
            }
            return report[0] != null;
        });
        report[0].performClick();
        Intent matcher = awaitStarted(host.get(), MatcherAllPollVotes.class);

        // Bob answered one of the two sub-posts as the user did; the user is not her own match.
        ActivityController<MatcherAllPollVotes> screen = Robolectric.buildActivity(MatcherAllPollVotes.class, matcher).setup();
        View all = layOut(screen.get().getWindow().getDecorView());
        // One match, Bob; the user's own answers are not counted as a match.
        assertEquals("Showing 1 matches to your answers", screen.get().matchText.getText().toString());
        assertEquals(bob, screen.get().matchGroups.buckets[0].get(0).key);
        // Buckets 0 and 1 together hold one entry, so Bob is not listed twice.
        assertEquals(1, screen.get().matchGroups.buckets[0].size() + screen.get().matchGroups.buckets[1].size());
        // 1/2: Bob matched the user in Pizzeria but not in the time.
        assertTrue(texts(all), ServerHarness.findText(all, "1/2") != null);

        // A long press on Bob asks how he voted in each sub-post.
        screen.get().layoutHelper.onItemLongClick(null, 0, true);
        Intent single = awaitStarted(screen.get(), MatcherSinglePollVotes.class);
        ActivityController<MatcherSinglePollVotes> votes = Robolectric.buildActivity(MatcherSinglePollVotes.class, single).setup();
        assertTrue(ServerHarness.findText(votes.get().getWindow().getDecorView(), "Matched: 1/2") != null);
        // Its list shows the sub-posts' rows after the gap.
        assertEquals(3, votes.get().presenter.getItemCount());
        // Screens close in the reverse order they were opened.
        votes.pause().stop().destroy();
        screen.pause().stop().destroy();
        host.pause().stop().destroy();
        chat.pause().stop().destroy();
    }

    @Test
    public void matcherOfOneContactTurnedWithTheDeviceKeepsItsVotes() throws Exception {
        ServerState.Poll poll = sendPoll();
        // The matches screen asks how Bob answered the poll, as a long press on his row does.
        ActivityController<MatcherAllPollVotes> screen = Robolectric.buildActivity(MatcherAllPollVotes.class).setup();
        Token[] polls = {poll.syncId};
        // Posts the launch by method name, with a ConversationSendTask naming the screen, the
        // user, Bob and the poll ids.
        ActivityLauncher.postWithSyncIds("ActivityLauncher.launchMatcherSinglePollVotes",
                new ConversationSendTask(screen.get().getActivityId(), ActivityLauncher.getSingleUserId(), bob, polls), polls);
        Intent single = awaitStarted(screen.get(), MatcherSinglePollVotes.class);
        ActivityController<MatcherSinglePollVotes> votes = Robolectric.buildActivity(MatcherSinglePollVotes.class, single).setup();
        // Recreated, as when the device turns, before its rows are counted.
        votes.recreate();
        int rows = votes.get().presenter.getItemCount();
        votes.pause().stop().destroy();
        screen.pause().stop().destroy();
        // Both rows must survive the recreation; the check runs after teardown.
        assertEquals(2, rows);
    }

    /**
     * The creator's result, sent in the chat with Bob as the chat screen sends it; the poll as the
     * server got it.
     */
    private ServerState.Poll sendPoll() throws Exception {
        // No extra settings: a plain poll that does not begin in its own chat.
        return sendPoll("");
    }

    /**
     * settings is spliced inside the JSON object, so a non-empty value must start with a comma, as
     * ",\"settings\":\"onBegin\"" does.
     */
    private ServerState.Poll sendPoll(String settings) throws Exception {
        Intent created = new Intent();
        created.putExtra("RequestCode", 1039);
        created.putExtra("ResultLine", "{\"title\":\"Lunch?\",\"type\":\"pickOne\",\"options\":[\"Soup\",\"Salad\"]" + settings + "}");
        ServerHarness.onService(() -> new PollItem(created, null).sendTo(bob));
        ServerHarness.await(() -> {
            synchronized (server.state) {
                return !server.state.polls.isEmpty();
            }
        });
        // Its upload ends with the server's answer: a vote sent before would take that answer (the
        // two requests share their key) and leave the upload queued.
        ServerHarness.await(ServerHarness::syncsOver);
        // Read without the lock once the uploads are over; every test calls sendPoll first, so
        // this is the only poll.
        return server.state.polls.values().iterator().next();
    }

    /** The screen laid out at 1080x1920, as a device draws it. */
    private static View layOut(View root) {
        // EXACTLY specs force the root to 1080x1920 whatever its layout params ask for.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return root;
    }

    /** The visible non-empty texts, in order. */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // A view that is not VISIBLE yields nothing, and neither does its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            // Empty texts are skipped; each kept text gets a trailing '|', so "Lunch?" and "Rows:
            // 1" give "Lunch?|Rows: 1|".
            if (((TextView) view).getText().length() > 0) {
                out.append(((TextView) view).getText()).append('|');
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
