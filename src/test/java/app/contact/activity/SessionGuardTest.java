/*
 * Covers the guard present on every screen, end to end against a LoopbackServer started per test:
 * a refused build, a network change, and a deleted account. Each test clears the launcher caches,
 * starts the server and registers an account. It then signs in and uses ServerHarness.await to
 * poll for state that other threads set. The finally blocks undo, in order, what would leak into
 * the next test: the open screen, shared service flags or queued tasks, the sign-in, and the
 * server.
 */
package app.contact.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.lorvalix.R;
import com.lorvalix.service.receivers.ConnectivityChangeReceiver;
import com.lorvalix.view.login.RegisterActivity;
import com.lorvalix.view.main.MainActivity;
import com.lorvalix.view.updater.settings.SettingItemDetail;

import app.endpoint.Endpoints;
import app.sync.chat.SyncChatClient;
import app.sync.chat.SyncWebSocketConnection;
import app.sync2.SyncService;
import app.sync2.TaskExecutor;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.updater.settings.items.DeleteAccountItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.LoopbackServer;
import server.ServerHarness;

/**
 * The guard every screen has: after the server's "upgrade" refusal (5) of the app's build the
 * user is asked to update from the store; a session the server ends (the account deleted) takes
 * them back to registration; a change of network drops the chat socket and opens it anew.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionGuardTest {

    @Test
    public void serverRefusingTheBuildShowsTheUpgradeNoticeThatOpensTheStore() throws Exception {
        // Starting from empty launcher caches keeps this test from reusing anything an earlier
        // test loaded.
        ActivityLauncher.clearCaches();
        LoopbackServer server = ServerHarness.start();
        ActivityController<MainActivity> controller = null;
        try {
            // The server takes no build older than the one after the app's: its socket is refused.
            server.minBuild = 527;
            ServerHarness.register(server, 43, 6641234578L);
            SyncService.INSTANCE.login();
            // The socket is opened with the chat endpoint and the stored encryption key. The await
            // below passes once the service's upgradeMarker records the server's refusal.
            ServerHarness.onService(() -> {
                SyncService.INSTANCE.syncChatClient.connect(Endpoints.getChatEndpoint().endpoint,
                        ActivityLauncher.getPrefStore().getEncryptionKey());
                return null;
            });
            ServerHarness.await(() -> SyncService.INSTANCE.upgradeMarker.upgraded);

            // The main screen's banner tells of it; a tap shows the notice, whose OK opens the store.
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity screen = controller.get();
            TextView banner = screen.findViewById(R.id.tipBanner);
            // The banner shows the upgrade advice string as soon as the screen is set up.
            assertEquals(screen.getString(R.string.str_upgrade_version_advice), banner.getText().toString());
            banner.performClick();
            assertEquals(ShadowDialog.getLatestDialog(), screen.alertDialog);
            // This drains the started-activity queue, so the next getNextStartedActivity returns
            // only what the OK button starts.
            while (shadowOf(screen).getNextStartedActivity() != null) {
            }
            screen.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // This runs what the click posted before the started activity is checked.
            ShadowLooper.idleMainLooper();

            Intent store = shadowOf(screen).getNextStartedActivity();
            // The store link is built from the app's own package name.
            assertEquals("market://details?id=" + screen.getPackageName(), store.getDataString());
        } finally {
            if (controller != null) {
                controller.pause().stop().destroy();
            }
            // A new start of the app has not heard the refusal yet.
            SyncService.INSTANCE.upgradeMarker.upgraded = false;
            ServerHarness.signOut(SyncService.INSTANCE.syncChatClient);
            ServerHarness.stop(server);
        }
    }

    @Test
    public void networkChangeReconnectsTheChatSocket() throws Exception {
        ActivityLauncher.clearCaches();
        LoopbackServer server = ServerHarness.start();
        try {
            ServerHarness.register(server, 43, 6641234576L);
            // The connection in use before the change is kept so the final wait can tell a new
            // connection from it.
            SyncChatClient client = ServerHarness.signIn();
            SyncWebSocketConnection first = client.connection;
            // The flag is cleared so the loop below can see when the receiver has set it again.
            ConnectivityChangeReceiver.lastConnType = null;

            // The manifest's receiver hears the change: the socket is dropped and opened anew. As on a
            // device, the service thread drops it before the main thread's reconnect comes round.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Main-looper tasks run one at a time, at most 100. A receiver that never fires then
            // ends the loop, and the await below fails instead of the test hanging.
            for (int i = 0; i < 100 && ConnectivityChangeReceiver.lastConnType == null; i++) {
                shadowOf(android.os.Looper.getMainLooper()).runOneTask();
            }
            // The test then polls every 10 ms, up to 3000 times (30 s), until the task executor
            // has nothing queued and nothing active. This lets the drop finish before the
            // reconnect is checked.
            for (int i = 0; i < 3000 && (!TaskExecutor.executor.getQueue().isEmpty() || TaskExecutor.executor.getActiveCount() > 0); i++) {
                Thread.sleep(10);
            }

            // The wait passes only when the client holds a different connection object and reports
            // itself ready.
            ServerHarness.await(() -> client.connection != first && client.isReady());
        } finally {
            ServerHarness.signOut(SyncService.INSTANCE.syncChatClient);
            ServerHarness.stop(server);
        }
    }

    @Test
    public void deletedAccountIsSignedOutBackToRegistration() throws Exception {
        ActivityLauncher.clearCaches();
        LoopbackServer server = ServerHarness.start();
        ActivityController<SettingItemDetail> controller = null;
        try {
            // The token is kept so the deletion can be confirmed on the server side.
            Token me = ServerHarness.register(server, 43, 6641234577L);
            ServerHarness.signIn();
            // The screen is opened with the account-settings title. The loop below clicks every
            // DeleteAccountItem in its adapter, and the last dialog's OK confirms the deletion.
            controller = Robolectric.buildActivity(SettingItemDetail.class, new Intent().putExtra("Title",
                    RuntimeEnvironment.getApplication().getString(R.string.str_account_setting))).setup();
            SettingItemDetail screen = controller.get();
            for (int i = 0; i < screen.adapter.getItemCount(); i++) {
                if (screen.adapter.getSelectableItem(i) instanceof DeleteAccountItem) {
                    ((DeleteAccountItem) screen.adapter.getSelectableItem(i)).onClick();
                }
            }
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            ServerHarness.await(() -> {
                // The account lookup runs while holding server.state's monitor, the same monitor
                // the tests hold around server changes.
                synchronized (server.state) {
                    return server.state.findAccount(me) == null;
                }
            });
            ServerHarness.await(() -> {
                // Each poll takes one started intent off the queue, so the wait passes once any
                // started intent targets RegisterActivity.
                Intent next = shadowOf(screen).getNextStartedActivity();
                return next != null && next.getComponent() != null
                        && RegisterActivity.class.getName().equals(next.getComponent().getClassName());
            });
            // The settings screen must also be finishing after the redirect.
            assertTrue(screen.isFinishing());
        } finally {
            // The sign-out's reset runs on the service thread after the redirect, and resets the
            // task queue in a task of its own: both must end here, not in the next test (the
            // check's own task is queued behind them).
            ServerHarness.syncsOver();
            if (controller != null) {
                controller.pause().stop().destroy();
            }
            ServerHarness.stop(server);
        }
    }
}
