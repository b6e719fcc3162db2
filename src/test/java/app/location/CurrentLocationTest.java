/*
 * Signs a registered user in with fine location granted and a fix already reported. It then waits
 * until the location manager's info has a city and checks the latitude, city and area held there.
 * Through the Config shadows, the geocoder is HostLocation.HostGeocoder, so the city and area text
 * come from that class. The permission and the fix must both be in place before signIn.
 */
package app.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import app.sync.chat.SyncChatClient;
import app.sync2.SyncService;
import app.ui.util.ActivityLauncher;

import com.weltatix.model.poll.SyncLocationInfo;

import host.HostLocation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.LoopbackServer;
import server.ServerHarness;

/** The device's fix and its address (from the device's geocoder) become the app's current location on sign-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostLocation.HostGeocoder.class)
public class CurrentLocationTest {

    private LoopbackServer server;
    private SyncChatClient client;

    @Before
    public void register() throws Exception {
        ActivityLauncher.clearCaches();
        server = ServerHarness.start();
        ServerHarness.register(server, 43, 6645000002L);
    }

    @After
    public void stopServer() throws Exception {
        ServerHarness.signOut(client);
        ServerHarness.stop(server);
    }

    @Test
    public void fixIsTakenWithItsAddress() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HostLocation.report(RuntimeEnvironment.getApplication(), 48.2082, 16.3738);
        client = ServerHarness.signIn();
        // The main looper is idled on each check so that work posted to it can run. city stays
        // null until the address has been filled in.
        ServerHarness.await(() -> {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            return SyncService.INSTANCE.locationManager.locationInfo.city != null;
        });
        SyncLocationInfo info = SyncService.INSTANCE.locationManager.locationInfo;
        // A tolerance of 1e-6 compares the stored double with the reported latitude.
        assertEquals(48.2082, info.latitude, 1e-6);
        assertEquals("Stand-in city", info.city);
        // The area text embeds the reported coordinates exactly as given.
        assertEquals("At 48.2082, 16.3738", info.area);
    }
}
