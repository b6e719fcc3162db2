/*
 * Prepares process-wide state in every Robolectric test before the app's own start runs. It picks
 * a chat endpoint once and mounts external storage. It also resets two library statics by
 * reflection, so a test inherits neither another test's local broadcast receivers nor its cached
 * file-provider roots. All of this happens in onCreate before super.onCreate().
 */
package app.client.core;

import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.shadows.ShadowEnvironment;

import server.LoopbackServer;
import server.ServerHarness;

/**
 * The app as each test starts it (robolectric.properties). The endpoint setting points the app at
 * the server stand-in's ports on this machine before any test's app can read it. The local
 * broadcast manager is a library static that outlives a test, and a screen an earlier test left
 * open would still answer this test's broadcasts, so each test starts with a new one. The file
 * provider keeps the folder roots it read first, and each test has its own data folder.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        try {
            // A value that is already set is kept. Otherwise the host is joined after a colon to
            // what ServerHarness.freePorts() returns, and freePorts is the call in this block that
            // can throw IOException.
            if (System.getProperty("lorvalix.endpoint") == null) {
                System.setProperty("lorvalix.endpoint", LoopbackServer.HOST + ":" + ServerHarness.freePorts());
            }
            // The phone's shared storage is mounted, as on a device (and as the host runner has
            // it): the app's media folders go under Robolectric's external directory, not /data.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // With mInstance nulled, the next LocalBroadcastManager.getInstance builds a new
            // manager, and that manager has no receivers registered.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            // sCache maps provider authorities to the path roots read on first use. Emptying it
            // makes the provider read this test's data folder again.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException | IOException e) {
            // A missing field or a failing port lookup stops the app's start, so no test runs
            // against the previous test's statics.
            throw new IllegalStateException(e);
        }
        // The app's own start comes last, so it already sees the endpoint property and the fresh
        // statics.
        super.onCreate();
    }
}
