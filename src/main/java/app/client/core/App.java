/*
 * Application entry point that installs the Android platform bridge, starts the sync service and
 * registers itself for activity lifecycle events. Each resuming screen loads the service and each
 * pausing screen unbinds it. Memory trim notices are also passed on to the service. Of the
 * lifecycle callbacks, only resume and pause do anything.
 */
package app.client.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.android.AndroidPlatform;
import app.locale.LocaleManager;
import app.sync.model.TableBridge;
import app.sync2.SyncService;
import app.ui.AndroidUtils;

/**
 * The application: publishes the platform object, starts the service, and ties the service's
 * foreground state to the app's visible screens.
 */
public class App extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Set once in onCreate and null before the application has been created.
     */
    public static TableBridge platform;
    /**
     * Read when the class is initialised, so if SyncService.INSTANCE is replaced later, this field
     * still holds the old object.
     */
    public static SyncService instance = SyncService.INSTANCE;

    /**
     * The order matters: the platform must be published before the service is made, the service
     * must have its context before the locale is read from the preferences, and the session is
     * resumed last.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        platform = new AndroidPlatform(this);
        TableBridge.install(platform);
        SyncService.init(this);
        AndroidUtils.primePhoneUtil();
        LocaleManager.getInstance().applyCurrentLocale();
        SyncService.initializeStatic();
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Forwarded after the framework's own handling, so the service sees every trim level the
        // system reports.
        SyncService.INSTANCE.onTrimMemory(level);
    }

    /**
     * Each resumed screen binds the service to the foreground and each paused one unbinds it;
     * the service counts the binds, so it goes to the background when the last screen pauses. A
     * screen pauses before the next one resumes, so the user is offline only between the two.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        SyncService.INSTANCE.doLoad();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        SyncService.INSTANCE.onUiUnbind();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
