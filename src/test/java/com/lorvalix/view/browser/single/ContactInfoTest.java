/*
 * Drives the contact info screen, the profile and status editors, the main drawer and the
 * blocked-list settings against a loopback server started for each test. Setup registers Bob with
 * a name and the user, and puts Bob into two of the user's rosters before sign-in. Each test acts
 * on screens, then polls with ServerHarness.await until the server's state or the views catch up.
 * Every screen is built through start, which records its controller so teardown can take it down
 * before signing out and stopping the server. account reads a server account under the server
 * state's lock.
 */
package com.lorvalix.view.browser.single;

import static server.ServerHarness.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvalix.R;
import com.lorvalix.view.main.MainActivity;
import com.lorvalix.view.selector.single.SelectorSingle;
import com.lorvalix.view.updater.settings.UpdaterSettingsRoster;
import com.lorvalix.view.updater.single.props.UpdaterSingleProps;
import com.lorvalix.view.updater.single.status.UpdaterSingleStatus;

import app.sync.chat.SyncChatClient;
import app.sync.model.SyncConstants;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.sync2.TaskExecutor;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.util.Utils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.LoopbackServer;
import server.ServerHarness;

/**
 * A contact's info screen, the user's own profile and status, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactInfoTest {

    private LoopbackServer server;
    private SyncChatClient client;
    private Token bob;
    private Token me;
    /**
     * Controllers of every screen a test built, in build order; teardown walks this list.
     */
    private final java.util.List<ActivityController<?>> screens = new java.util.ArrayList<>();

    @Before
    public void signIn() throws Exception {
        ActivityLauncher.clearCaches();
        server = ServerHarness.start();
        bob = ServerHarness.register(server, 44, 7700900021L);
        // Set on the server's account before sign-in, so the name reaches the app through sync and
        // not through the phone book.
        server.state.findAccount(bob).name = "Bob Stone";
        me = ServerHarness.register(server, 44, 7700900022L);
        // Rosters are filled before signIn; roster 61 is the one the blocked-list test opens
        // through the "RosterCode" extra.
        server.state.findAccount(me).roster((byte) 61).ids.add(bob);
        server.state.findAccount(me).roster((byte) 63).ids.add(bob);
        client = ServerHarness.signIn();
    }

    @After
    public void stopServer() throws Exception {
        // Stopping the server sits in finally so it runs even if destroying a screen or signing
        // out throws.
        try {
            // A screen left resumed would keep the app's service loading in the next test.
            for (ActivityController<?> screen : screens) {
                screen.pause().stop().destroy();
            }
            ServerHarness.signOut(client);
        } finally {
            ServerHarness.stop(server);
        }
    }

    @Test
    public void contactInfoShowsTheNameTheServerHas() throws Exception {
        // The info screen is opened from a row of a contact the app knows.
        ServerHarness.await(() -> SyncCentral.getChatHandler(bob) != null);
        // Opened with the harness's info intent for Bob; the name then arrives asynchronously,
        // hence the poll on the window's views.
        BrowserSingle screen = open(BrowserSingle.class, bob);
        ServerHarness.await(() -> findText(screen.getWindow().getDecorView(), "Bob Stone") != null);
        // Bob is not in the phone book: the title is the screen's own.
        assertEquals(screen.getString(R.string.str_contact_info), ((TextView) screen.findViewById(R.id.title)).getText().toString());

        // Mute asks for confirmation; the positive button confirms it, and the mute is then
        // awaited in the service's mute settings.
        screen.findViewById(R.id.mute_item).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServerHarness.await(() -> SyncService.INSTANCE.muteConfigCentral.isMuted(bob));
    }

    @Test
    public void statusHiddenByItsPrivacyIsNotShown() throws Exception {
        ServerHarness.await(() -> SyncCentral.getChatHandler(bob) != null);
        BrowserSingle screen = open(BrowserSingle.class, bob);
        // Bob, who lets nobody see his status, changes his name and status.
        synchronized (server.state) {
            account(bob).privacy = SyncConstants.setPrivacyBits((byte) 22, (byte) 0, (byte) 2);
            account(bob).name = "Bob Away";
            account(bob).status = "On holiday";
            account(bob).updateTime = server.state.now();
            server.chat.pushContact(bob);
        }
        ServerHarness.await(() -> findText(screen.getWindow().getDecorView(), "Bob Away") != null);
        // Checked only after the new name is shown, so a missing status means this push left it
        // out, not that it is still on its way.
        assertNull(findText(screen.getWindow().getDecorView(), "On holiday"));
    }

    @Test
    public void ownNameEditedInMyProfileReachesTheServer() throws Exception {
        UpdaterSingleProps screen = start(Robolectric.buildActivity(UpdaterSingleProps.class).setup());
        // The editor's result is handed in directly; the spaces around the name must be gone by
        // the time it reaches the server.
        screen.handleActivityResult(1009, new Intent().putExtra("Text", " Ann Lee "));
        ServerHarness.await(() -> "Ann Lee".equals(account(me).name));
    }

    @Test
    public void nameEnteredInTheDrawerAfterAnEmptyOneIsKept() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = start(controller);
        // Waits until the drawer's cached name is loaded, so the empty result that follows changes
        // a known value.
        ServerHarness.await(() -> ActivityLauncher.getFavoriteCache().getName() != null);
        // An empty name clears the cached name, which the next poll awaits as null.
        main.handleActivityResult(1009, new Intent().putExtra("Text", ""));
        ServerHarness.await(() -> ActivityLauncher.getFavoriteCache().getName() == null);

        // The editor's result comes just before the drawer's screen resumes, both while the
        // service thread is still busy, so the new name has not come back when the screen resumes.
        controller.pause();
        // The latch keeps a high-priority task blocked on the executor, so the update from the
        // result stays queued until after the resume; it is released only after resume.
        CountDownLatch busy = new CountDownLatch(1);
        TaskExecutor.execute("busy", () -> {
            try {
                busy.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
        }, TaskExecutor.Priority.HIGH);
        main.handleActivityResult(1009, new Intent().putExtra("Text", "Ann Kovac"));
        controller.resume();
        busy.countDown();
        // Waits until syncs are over and the server's name matches the cached one, then asserts
        // which value they agree on, so a resume that brought back the old name fails here.
        ServerHarness.await(() -> ServerHarness.syncsOver() && Utils.equalsSafe(account(me).name, ActivityLauncher.getFavoriteCache().getName()));
        assertEquals("Ann Kovac", account(me).name);
        // The drawer must also show the new name, not just hold it.
        ServerHarness.await(() -> findText(main.getWindow().getDecorView(), "Ann Kovac") != null);
    }

    @Test
    public void statusEnteredInMyStatusReachesTheServer() throws Exception {
        // My status is opened from the status row of the main screen's drawer.
        MainActivity main = start(Robolectric.buildActivity(MainActivity.class).setup());
        main.findViewById(R.id.statusLayout).performClick();
        // Clicking the status row may start other activities first; the loop skips intents until
        // the one for the status editor.
        Intent mine = shadowOf(main).getNextStartedActivity();
        while (mine.getComponent() == null || !UpdaterSingleStatus.class.getName().equals(mine.getComponent().getClassName())) {
            mine = shadowOf(main).getNextStartedActivity();
        }
        UpdaterSingleStatus screen = start(Robolectric.buildActivity(UpdaterSingleStatus.class, mine).setup());
        // Drains the activities the status screen started on setup, so the next one read is the
        // editor the button opens.
        while (shadowOf(screen).getNextStartedActivity() != null) {
        }
        // The current status's edit button shows its placeholder, else nothing tells it is there.
        assertNotNull(((android.widget.ImageButton) screen.findViewById(R.id.statusCurrent).findViewById(R.id.firstBtn)).getDrawable());
        screen.findViewById(R.id.statusCurrent).findViewById(R.id.firstBtn).performClick();
        Intent editor = shadowOf(screen).getNextStartedActivity();
        // The result is delivered against the editor's own intent, as if the editor returned OK
        // with the new text.
        shadowOf(screen).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("Text", "At work"));
        ServerHarness.await(() -> "At work".equals(account(me).status));
        ServerHarness.await(() -> findText(screen.getWindow().getDecorView(), "At work") != null);
    }

    @Test
    public void blockedContactIsUnblockedFromTheBlockedList() throws Exception {
        UpdaterSettingsRoster screen = start(Robolectric.buildActivity(UpdaterSettingsRoster.class,
                new Intent().putExtra("RosterCode", (byte) 61)).setup());
        // Waits for Bob's row and for the app's chat handler for Bob, so the unblock below acts on
        // a contact the app already knows.
        ServerHarness.await(() -> screen.adapter.getItemCount() == 1 && SyncCentral.getChatHandler(bob) != null);

        Intent row = new Intent();
        ActivityLauncher.putEncodedUserExtra(row, "ContactId", bob);
        // Drives the row's context handler directly, with Bob's id in the intent and the unblock
        // label as the chosen action.
        new UpdaterSettingsRoster.RosterContextHandler(screen).handleIntent(row, screen.getString(R.string.str_unblock));

        // The server's roster empties first; the list's count is awaited next, since the screen
        // refreshes after the server answers.
        ServerHarness.await(() -> !account(me).roster((byte) 61).ids.contains(bob));
        ServerHarness.await(() -> screen.adapter.getItemCount() == 0);

        // The list's add opens the contact picker; Bob ticked there is blocked again.
        screen.addContactIcon();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        while (pick.getComponent() == null || !SelectorSingle.class.getName().equals(pick.getComponent().getClassName())) {
            pick = shadowOf(screen).getNextStartedActivity();
        }
        SelectorSingle picker = start(Robolectric.buildActivity(SelectorSingle.class, pick).setup());
        RecyclerView list = picker.presenter.recyclerView;
        ServerHarness.await(() -> {
            // Robolectric lays out nothing by itself, so each poll measures the list 360 wide with
            // unbounded height and lays it out before counting its bound rows.
            list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), 0);
            list.layout(0, 0, 360, 4000);
            return list.getChildCount() == 1;
        });
        list.getChildAt(0).performClick();
        // done sets the picker's result intent, which is fed back to the list screen against the
        // intent that started the picker.
        picker.done();
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        ServerHarness.await(() -> account(me).roster((byte) 61).ids.contains(bob));
    }

    private server.ServerState.Account account(Token id) {
        // Only the lookup is locked; callers read the returned account's fields after the lock is
        // released.
        synchronized (server.state) {
            return server.state.findAccount(id);
        }
    }

    private <T extends Activity> T open(Class<T> cls, Token id) throws Exception {
        return start(Robolectric.buildActivity(cls, ServerHarness.infoIntent(id)).setup());
    }

    /**
     * Registers the controller for teardown before returning its activity, so no screen a test
     * opens is left running.
     */
    private <T extends Activity> T start(ActivityController<T> screen) {
        screens.add(screen);
        return screen.get();
    }
}
