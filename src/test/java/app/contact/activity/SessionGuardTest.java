package app.contact.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.lorvalix.view.main.MainActivity;
import com.lorvalix.view.updater.settings.UpdaterSettings;

import app.sync2.SyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.ServerHarness;

/**
 * The guard every screen has: the server's "upgrade" refusal (5) asks the user to update, then
 * takes them back to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionGuardTest {

    @Test
    public void upgradeRefusalShowsTheNoticeThenTheMainScreen() throws Exception {
        UpdaterSettings screen = Robolectric.buildActivity(UpdaterSettings.class,
                new Intent().putExtra("Title", "Settings")).setup().get();

        SyncService.INSTANCE.loadTracker.broadcastLoginUnauthorized((byte) 5);
        ServerHarness.await(() -> screen.alertDialog != null);
        assertTrue(screen.alertDialog.isShowing());
        assertEquals(ShadowDialog.getLatestDialog(), screen.alertDialog);
        while (shadowOf(screen).getNextStartedActivity() != null) {
        }
        screen.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        ServerHarness.await(() -> screen.alertDialog == null || !screen.alertDialog.isShowing());
    }
}
