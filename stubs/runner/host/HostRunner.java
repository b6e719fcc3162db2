/*
 * Runs the app under Robolectric as a phone would host it, driven by one command a line read from
 * standard input. The single test method returns at once unless the host.runner property is "on".
 * Otherwise it grants the manifest's permissions, sets up cameras, media, storage and the contacts
 * and media providers, starts a daemon thread that queues input lines, launches the app and loops.
 * Between commands each tick moves the main looper's clock on by the real time gone, draws changed
 * windows and follows the app's activity starts and finishes on its own stack of Entry records.
 * Each tick also runs started services and due jobs, and prints what changed. Ticks and commands
 * both pass through guard, so an exception from the app is printed and the session continues.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.hardware.Camera;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import app.client.core.App;
import app.ui.util.ActivityLauncher;

import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.location.places.internal.PlaceEntity;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowUiAutomation;

/**
 * The host runner (not part of the app): Robolectric as the host, standing in for the device.
 * It runs the app through its own Application class, manifest and resources, starts it from its
 * launcher intent, follows the activities the app starts (task flags, launch modes, results, back),
 * grants the manifest's permissions, advances the app's clock with the real one, and takes one
 * command a line on standard input (see {@link #HELP}). It does the host's part and no more: every
 * screen, rule and network call is the app's own. Started by {@link Start}; under the plain test
 * run (no host.runner property) it returns at once.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The app's own Application class, not the tests' TestApp that robolectric.properties names.
@Config(application = App.class, qualifiers = "w360dp-h640dp-xhdpi", shadows = {RenderThread.class, HostBack.class, HostMedia.HostCamera.class, HostMedia.HostRecorder.class, HostMedia.HostRetriever.class, HostMedia.HostStorage.class, HostLocation.HostGeocoder.class})
public class HostRunner {

    static final String HELP = String.join("\n",
            "commands (VIEW is an id name like #btn_next, or a text, hint or description shown on screen):",
            "  screen                 the current activity and the texts of its visible views",
            "  tap VIEW               tap the view (its centre); tap X,Y taps that point (pixels, as 'shot' draws)",
            "  longtap VIEW           press and hold the view",
            "  hold VIEW SECONDS      keep a finger on the view that long (real time), then lift it",
            "  cell N [VIEW]          tap the Nth item a list, grid or tab strip shows (VIEW's, else the largest list)",
            "                         (#id:N as VIEW is the Nth view of that id on screen; a view of no id or text",
            "                         goes by its kind as 'screen' lists it: SwitchView, EditText:2)",
            "  type VIEW TEXT         put TEXT into the text field (replacing what it holds)",
            "  enter [VIEW]           the keyboard's action key (done, go, search, next) in the field",
            "  menu [ITEM]            list the options menu, or pick ITEM (by title or id name)",
            "  back                   press back",
            "  scroll down|up [VIEW]  scroll the list or page (or the one holding VIEW)",
            "  swipe left|right [VIEW] draw a finger across the view (else the screen) that way, as to turn a page",
            "  shot FILE.png          save a screenshot",
            "  wait SECONDS|TEXT      let time pass, or wait (up to 30 s) until TEXT shows",
            "  notifications          list the app's notifications; notification N taps the Nth",
            "  dismiss N              swipe the Nth notification away (its delete intent is sent, as the system does)",
            "  launch                 start the app from its launcher icon again",
            "  open URI               open a link (VIEW intent) as another app would",
            "  share MIME TEXT|FILE.. share text or files into the app (SEND / SEND_MULTIPLE)",
            "  log                    the app's log lines since the last log command",
            "  push KEY=VALUE...      a push message (its data) handed in as the push service does",
            "  referrer TEXT          the store's install referrer broadcast (referrer TEXT), as at the app's first start",
            "  contact NAME PHONE     add a contact to the phone book (NAME in quotes if it has spaces)",
            "  deny|grant PERMISSION  the user refuses (or grants) a permission (CAMERA, READ_CONTACTS ...)",
            "  key NAME               press a hardware key (VOLUME_DOWN, VOLUME_UP, MENU ...)",
            "  location LAT LON       the phone's GPS reports this point (its geocoder: a stand-in address)",
            "  picture NAME|FILE      a photo (or .mp4) on the phone: FILE copied, or NAME.jpg taken, in the media store",
            "  barcode TEXT           hold a QR code of TEXT up to the camera (its preview frames show it)",
            "  document FILE          the phone's document picker gives FILE to the app's next request for a document",
            "  network down|up        the phone loses its network, or gets it back (CONNECTIVITY_ACTION as the device sends it)",
            "  quit");

    static final String EOF = new String("<eof>");

    static final int CREATED = 1, STARTED = 2, RESUMED = 3, STOPPED = 4;

    /** One activity of the task, bottom to top. */
    static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Entry caller;
        final int requestCode;
        int state;
        final List<Object[]> results = new ArrayList<>();

        Entry(ActivityController<? extends Activity> controller, Entry caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    final PrintStream out = System.out;
    final BlockingQueue<String> input = new LinkedBlockingQueue<>();
    final List<Entry> stack = new ArrayList<>();
    final Set<String> notificationsSeen = new HashSet<>();
    final Map<Integer, Long> jobsSeen = new HashMap<>();
    final Map<SurfaceHolder.Callback, Boolean> surfacesGiven = new WeakHashMap<>();
    Application app;
    Object instrumentation;
    Method nextStarted;
    long lastTick;
    long lastNotificationCheck;
    int toastsSeen;
    int logsSeen;
    Activity shownActivity;
    int shownWindows;
    boolean quit;
    String lastTrace;

    @Test
    public void run() throws Exception {
        if (!"on".equals(System.getProperty("host.runner"))) {
            return;
        }
        app = RuntimeEnvironment.getApplication();
        instrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
        nextStarted = instrumentation.getClass().getDeclaredMethod("getNextStartedActivityForResult");
        nextStarted.setAccessible(true);
        grantPermissions();
        installCameras();
        // The device's media player plays any sound it is given, as long as the decoder finds it lasts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            Integer millis = HostMedia.length(app, source);
            return millis == null ? null : new ShadowMediaPlayer.MediaInfo(millis, 0);
        });
        org.robolectric.shadows.util.DataSource.setFileDescriptorTransform(HostMedia::clipOf);
        mountStorage();
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(HostMedia.Store.class, android.provider.MediaStore.AUTHORITY);
        manifestReceivers = shadowOf(app).getRegisteredReceivers().stream().map(registered -> registered.broadcastReceiver).toList();
        // As the instance id library at the app's first start: the install's push token, told to the app's service.
        com.google.firebase.iid.FirebaseInstanceId.issueToken(app);
        boolean echo = System.console() == null;
        Thread reader = new Thread(this::readInput, "host-stdin");
        reader.setDaemon(true);
        reader.start();

        lastTick = realMillis();
        out.println("host: " + app.getPackageName() + " under " + app.getClass().getName() + "; 'help' lists the commands");
        guard(this::launch);
        settle(1000);
        while (!quit) {
            String line = input.poll(20, TimeUnit.MILLISECONDS);
            if (line == null) {
                tick();
                continue;
            }
            if (line == EOF) {
                break;
            }
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (echo) {
                out.println("> " + line);
            }
            String command = line;
            guard(() -> command(command));
            settle(300);
        }
        out.println("host: session ended");
    }

    void readInput() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                input.put(line);
            }
        } catch (Exception e) {
            // the input ended
        }
        input.add(EOF);
    }

    interface Step {
        void run() throws Exception;
    }

    /** Runs a step; what the app throws is shown, and the session goes on (a device would close the app). */
    void guard(Step step) {
        try {
            step.run();
        } catch (HostError e) {
            out.println("host: " + e.getMessage());
        } catch (Throwable e) {
            String trace = trace(e);
            // The same failure over and over (each turn of the looper) is shown once.
            if (!trace.equals(lastTrace)) {
                lastTrace = trace;
                out.println("host: the app threw " + trace);
            }
        }
    }

    static final class HostError extends RuntimeException {
        HostError(String message) {
            super(message);
        }
    }

    static String trace(Throwable e) {
        StringBuilder sb = new StringBuilder();
        Set<Throwable> seen = new HashSet<>();
        String prefix = "";
        while (e != null && seen.add(e)) {
            sb.append(prefix).append(e).append('\n');
            StackTraceElement[] frames = e.getStackTrace();
            for (int i = 0; i < Math.min(frames.length, 12); i++) {
                sb.append("    at ").append(frames[i]).append('\n');
            }
            prefix = "  caused by ";
            e = e.getCause();
        }
        return sb.toString().trim();
    }

    // ---------------------------------------------------------------- time

    static long realMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    /** Moves the app's clock on by the real time gone since the last tick and runs what fell due. */
    void tick() {
        long now = realMillis();
        long elapsed = Math.max(0, now - lastTick);
        lastTick = now;
        guard(() -> advance(elapsed));
        guard(this::frame);
        guard(this::follow);
        guard(this::runJobs);
        guard(this::runServices);
        guard(this::fetchSms);
        guard(this::report);
    }

    void settle(long millis) throws InterruptedException {
        long end = realMillis() + millis;
        while (realMillis() < end) {
            tick();
            Thread.sleep(10);
        }
        tick();
    }

    /** Moves the app's clock on and runs the main looper's tasks that fell due (and its idle handlers). */
    void advance(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * As the device draws a frame: each window of the screen that changed is drawn (into a
     * recording, nothing shows), which is where scrolls, drawer slides and view animations move on.
     */
    void frame() {
        RenderThread.frame();
        Entry top = top();
        if (top == null) {
            return;
        }
        for (View root : Views.windows(top.activity())) {
            if (root.isDirty() && root.getWidth() > 0 && root.getHeight() > 0) {
                Picture picture = new Picture();
                root.draw(picture.beginRecording(root.getWidth(), root.getHeight()));
                picture.endRecording();
            }
            surfaces(root);
        }
    }

    /** As the window manager gives a shown, laid out SurfaceView its surface: its holder's callbacks hear of it. */
    void surfaces(View view) {
        if (view instanceof SurfaceView && view.isShown() && view.getWidth() > 0 && view.getHeight() > 0) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                if (surfacesGiven.put(callback, true) == null) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Runs the main looper through the given stretch of app time in small steps (a gesture's hold). */
    void pass(long millis) {
        for (long step = 0; step < millis; step += 10) {
            advance(Math.min(10, millis - step));
            frame();
        }
        advance(0);
    }

    // ---------------------------------------------------------------- the task

    Entry top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    void launch() {
        if (!stack.isEmpty()) {
            out.println("host: the app is already open (" + top().activity().getClass().getName() + ")");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(intent, -1, "the launcher");
    }

    /** Takes the starts the app made, finishes what finished, and brings the top activity to the front. */
    void follow() throws Exception {
        boolean changed = true;
        while (changed) {
            changed = false;
            Object next;
            List<ShadowActivity.IntentForResult> starts = new ArrayList<>();
            while ((next = nextStarted.invoke(instrumentation)) != null) {
                shadowOf(app).getNextStartedActivity();
                // The newest start comes first: they are made in the order the app asked for them.
                starts.add(0, (ShadowActivity.IntentForResult) next);
            }
            for (ShadowActivity.IntentForResult started : starts) {
                start(started.intent, started.requestCode, null);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Entry entry = stack.get(i);
                if (entry.activity().isFinishing()) {
                    finish(entry, true);
                    changed = true;
                    break;
                }
            }
            Entry top = top();
            if (top != null && top.state != RESUMED && !top.activity().isFinishing()) {
                changed = true;
                try {
                    bringForward(top);
                } finally {
                    top.state = RESUMED;
                }
            }
        }
    }

    ActivityInfo resolve(Intent intent) {
        PackageManager pm = app.getPackageManager();
        try {
            ComponentName component = intent.getComponent();
            if (component != null) {
                return pm.getActivityInfo(component, 0);
            }
            ResolveInfo info = pm.resolveActivity(intent, 0);
            return info == null ? null : info.activityInfo;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The file the phone's document picker gives the next request for a document ('document FILE'). */
    File document;

    /** Starts an activity as the system would: resolves the intent, applies task flags and launch mode. */
    void start(Intent intent, int requestCode, String from) {
        // Every activity of the app goes into this one stack, whatever its task flags or affinity.
        // FLAG_ACTIVITY_NEW_TASK on its own clears nothing and starts no separate task here,
        // unlike Android, where the flag can put the activity into a task of its own.
        Entry caller = top();
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()) && caller != null) {
            answerPermissions(caller, intent, requestCode);
            return;
        }
        ActivityInfo info = resolve(intent);
        if (info == null && Intent.ACTION_GET_CONTENT.equals(intent.getAction()) && document != null && requestCode >= 0 && caller != null) {
            // The phone's document picker (an app of its own): the user picks the file offered.
            out.println("host: the document picker gives " + document.getName());
            answer(caller, requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)), null);
            document = null;
            return;
        }
        if (info == null && android.media.RingtoneManager.ACTION_RINGTONE_PICKER.equals(intent.getAction()) && requestCode >= 0 && caller != null) {
            // The system's ringtone picker: the user picks a tone of the device.
            Uri tone = HostMedia.tone(app, intent.getParcelableExtra(android.media.RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
            out.println("host: the ringtone picker gives " + tone);
            answer(caller, requestCode, Activity.RESULT_OK, new Intent().putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone), null);
            return;
        }
        Location fix = info == null && "com.google.android.gms.location.places.ui.PICK_PLACE".equals(intent.getAction())
                ? ((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
        if (fix != null && requestCode >= 0 && caller != null) {
            // Play services' place picker (an app of its own) opens at the GPS fix ('location LAT LON'): the user selects it.
            String point = String.format(java.util.Locale.ROOT, "%.4f, %.4f", fix.getLatitude(), fix.getLongitude());
            out.println("host: the place picker gives " + point);
            answer(caller, requestCode, Activity.RESULT_OK, new Intent().putExtra("selected_place",
                    new PlaceEntity(point, point, new LatLng(fix.getLatitude(), fix.getLongitude()))), null);
            return;
        }
        Uri shot = info == null && android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())
                ? intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT) : null;
        if (shot != null && requestCode >= 0 && caller != null) {
            // The phone's camera app (an app of its own): the user takes a photo, written where the app asked.
            try (OutputStream photo = app.getContentResolver().openOutputStream(shot)) {
                photo.write(HostMedia.scene("camera", 640, 480));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            out.println("host: the camera app takes a photo into " + shot);
            answer(caller, requestCode, Activity.RESULT_OK, new Intent(), null);
            return;
        }
        // Only the app's own activities ever run here, apart from the few system pickers answered
        // above. An intent that resolves to no activity of the app's package is printed and, when
        // a result was requested, answered with RESULT_CANCELED. A device would instead open the
        // other app. For an implicit intent that nothing takes, the device's startActivity call
        // itself throws ActivityNotFoundException, which the app never sees here.
        if (info == null || !app.getPackageName().equals(info.packageName)) {
            out.println("host: " + (from == null ? "the app" : from) + " started " + intent
                    + (intent.getComponent() != null && info == null
                    ? ", which the manifest does not declare" : ", which no activity of the app takes")
                    + (requestCode >= 0 ? "; it gets RESULT_CANCELED" : ""));
            Intent shared = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : null;
            if (shared != null) {
                // What a share target would get: the type and the text or file the chooser offers.
                out.println("host: the chooser offers " + shared.getType() + " " + (shared.hasExtra(Intent.EXTRA_STREAM)
                        ? shared.getParcelableExtra(Intent.EXTRA_STREAM) : "\"" + shared.getStringExtra(Intent.EXTRA_TEXT) + "\""));
            }
            if (requestCode >= 0 && caller != null) {
                answer(caller, requestCode, Activity.RESULT_CANCELED, null, null);
            }
            return;
        }
        String name = info.targetActivity != null ? info.targetActivity : info.name;
        int flags = intent.getFlags();
        int mode = info.launchMode;
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            while (!stack.isEmpty()) {
                finish(top(), false);
            }
            caller = null;
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || mode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            int at = -1;
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).activity().getClass().getName().equals(name)) {
                    at = i;
                    break;
                }
            }
            if (at >= 0) {
                while (stack.size() > at + 1) {
                    finish(top(), false);
                }
                if (mode != ActivityInfo.LAUNCH_MULTIPLE || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                    newIntent(top(), intent);
                    return;
                }
                finish(top(), false);
                caller = top();
            }
        }
        Entry top = top();
        if (top != null && top.activity().getClass().getName().equals(name)
                && ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || mode == ActivityInfo.LAUNCH_SINGLE_TOP
                || mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE)) {
            newIntent(top, intent);
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(name, true, HostRunner.class.getClassLoader()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new HostError("the manifest names " + name + ", which is not in the build");
        }
        Intent delivered = parcelled(intent);
        delivered.setComponent(new ComponentName(app.getPackageName(), name));
        if (top != null && top.state == RESUMED) {
            top.controller.windowFocusChanged(false).pause();
            top.state = STARTED;
        }
        Entry entry = new Entry(Robolectric.buildActivity(type, delivered), caller, requestCode);
        stack.add(entry);
        try {
            entry.controller.create();
            entry.state = CREATED;
            if (!entry.activity().isFinishing()) {
                entry.controller.start().postCreate(null).resume().visible().topActivityResumed(true).windowFocusChanged(true);
                entry.state = RESUMED;
            }
        } catch (RuntimeException | Error crash) {
            // A device would end the app here; the host drops the activity that failed and goes on.
            out.println("host: " + name + " failed to start and is closed");
            stack.remove(entry);
            try {
                entry.controller.destroy();
            } catch (RuntimeException | Error ignored) {
                // it never came up
            }
            throw crash;
        }
        if (entry.state == RESUMED) {
            if (top != null && stack.contains(top) && top.state == STARTED) {
                top.controller.saveInstanceState(new Bundle()).stop();
                top.state = STOPPED;
            }
        }
    }

    void newIntent(Entry entry, Intent intent) {
        boolean resumed = entry.state == RESUMED;
        if (resumed) {
            entry.controller.pause();
            entry.state = STARTED;
        }
        entry.controller.newIntent(parcelled(intent));
        if (resumed) {
            entry.controller.resume();
            entry.state = RESUMED;
        }
    }

    /** The activity under a finished one comes back: restarted if stopped, its results delivered, resumed. */
    void bringForward(Entry entry) {
        if (entry.state == STOPPED) {
            entry.controller.restart();
            entry.state = STARTED;
        } else if (entry.state == CREATED) {
            entry.controller.start().postCreate(null);
            entry.state = STARTED;
        }
        while (!entry.results.isEmpty()) {
            Object[] result = entry.results.remove(0);
            shadowOf(entry.activity()).internalCallDispatchActivityResult((String) result[3], (Integer) result[0],
                    (Integer) result[1], (Intent) result[2]);
        }
        entry.controller.resume();
        if (entry.state == STARTED) {
            entry.controller.visible();
        }
        entry.controller.topActivityResumed(true);
        // Its window has the focus again, as a device gives it to the window in front.
        entry.controller.windowFocusChanged(true);
        entry.state = RESUMED;
    }

    /** The intent as the system hands it to another activity: through a Parcel, its extras copies of the sender's. */
    static Intent parcelled(Intent intent) {
        if (intent == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            copy.setExtrasClassLoader(HostRunner.class.getClassLoader());
            return copy;
        } finally {
            parcel.recycle();
        }
    }

    /** Ends an activity; with a result for the activity that started it for one. */
    void finish(Entry entry, boolean withResult) {
        boolean wasTop = entry == top();
        stack.remove(entry);
        try {
            if (entry.state == RESUMED) {
                entry.state = STARTED;
                entry.controller.pause();
            }
            if (withResult && entry.requestCode >= 0 && entry.caller != null && stack.contains(entry.caller)) {
                ShadowActivity shadow = shadowOf(entry.activity());
                entry.caller.results.add(new Object[]{entry.requestCode, shadow.getResultCode(), parcelled(shadow.getResultIntent()), null});
            }
            Entry below = top();
            if (wasTop && withResult && below != null && !below.activity().isFinishing()) {
                try {
                    bringForward(below);
                } finally {
                    below.state = RESUMED;
                }
            }
        } finally {
            try {
                if (entry.state == STARTED) {
                    entry.controller.stop();
                }
            } finally {
                entry.controller.destroy();
            }
        }
    }

    /** The device's cameras, as Robolectric's camera shadow offers them: one at the back, one at the front. */
    void installCameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
    }

    /**
     * Shared storage as a device has it: mounted, with the public folders (Pictures ...) under its
     * root, where the camera's FileProvider paths look for them.
     */
    void mountStorage() {
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    void grantPermissions() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null) {
            shadowOf(app).grantPermissions(info.requestedPermissions);
        }
    }

    /**
     * The system's permission dialog, answered as the user who granted the manifest's permissions
     * would: the result goes back the way the platform sends it (to onRequestPermissionsResult).
     */
    void answerPermissions(Entry caller, Intent request, int requestCode) {
        // No dialog is ever shown. Each requested name is answered with its current grant state.
        // The manifest's permissions, granted at start, therefore come back granted at once, and
        // only a 'deny' command makes one come back refused. A device would ask the user for each
        // dangerous permission that is not yet granted.
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        names = names == null ? new String[0] : names;
        int[] grants = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            grants[i] = caller.activity().checkSelfPermission(names[i]);
        }
        out.println("host: permission request " + String.join(", ", names) + ": "
                + (Arrays.stream(grants).allMatch(g -> g == PackageManager.PERMISSION_GRANTED) ? "granted" : "not all granted"));
        Intent answer = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants);
        answer(caller, requestCode, Activity.RESULT_OK, answer, "@android:requestPermissions:");
    }

    /**
     * Another app's (or the system's) answer to the caller's request, delivered when the caller
     * resumes; that app's window in front pauses the caller meanwhile.
     */
    void answer(Entry caller, int requestCode, int resultCode, Intent data, String who) {
        caller.results.add(new Object[]{requestCode, resultCode, data, who});
        if (caller.state == RESUMED) {
            caller.controller.pause();
            caller.state = STARTED;
        }
    }

    // ---------------------------------------------------------------- what changed

    void report() {
        Entry top = top();
        Activity activity = top == null ? null : top.activity();
        List<View> windows = activity == null ? List.of() : Views.windows(activity);
        if (activity != shownActivity || windows.size() != shownWindows) {
            if (activity == null) {
                out.println("host: no activity open (the app is closed; 'launch' starts it)");
            } else {
                out.println("now: " + activity.getClass().getName()
                        + (windows.size() > 1 ? " (+" + (windows.size() - 1) + " window)" : ""));
            }
            shownActivity = activity;
            shownWindows = windows.size();
        }
        // Each toast shown since the last look (two may come in one turn of the looper).
        List<android.widget.Toast> toasts = shadowOf(app).getShownToasts();
        for (int i = Math.min(toastsSeen, toasts.size()); i < toasts.size(); i++) {
            out.println("toast: " + org.robolectric.util.ReflectionHelpers.getField(Shadow.extract(toasts.get(i)), "text"));
        }
        toastsSeen = toasts.size();
        long now = realMillis();
        if (now - lastNotificationCheck > 500) {
            lastNotificationCheck = now;
            for (StatusBarNotification posted : notifications()) {
                if (notificationsSeen.add(posted.getKey() + "/" + posted.getPostTime())) {
                    out.println("notification: " + describe(posted.getNotification()));
                }
            }
        }
    }

    StatusBarNotification[] notifications() {
        return app.getSystemService(NotificationManager.class).getActiveNotifications();
    }

    static String describe(Notification notification) {
        Bundle extras = notification.extras;
        CharSequence title = extras == null ? null : extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = extras == null ? null : extras.getCharSequence(Notification.EXTRA_TEXT);
        return (title == null ? "" : title) + (text == null ? "" : ": " + text);
    }

    // ---------------------------------------------------------------- commands

    void command(String line) throws Exception {
        List<String> words = Views.words(line);
        String verb = words.get(0).toLowerCase();
        String first = words.size() > 1 ? words.get(1) : null;
        switch (verb) {
            case "help":
                out.println(HELP);
                return;
            case "quit":
            case "exit":
                quit = true;
                return;
            case "screen":
                out.print(Views.screen(current(), Views.windows(current())));
                return;
            case "tap":
                if (first != null && first.matches("\\d+,\\d+")) {
                    String[] xy = first.split(",");
                    drag(new int[]{Integer.parseInt(xy[0]), Integer.parseInt(xy[1])}, null);
                    return;
                }
                tap(view(first == null ? null : Views.rest(line, 1)), false);
                return;
            case "longtap":
                tap(view(first == null ? null : Views.rest(line, 1)), true);
                return;
            case "hold":
                hold(view(first), Double.parseDouble(need(words.size() > 2 ? words.get(2) : null, "hold VIEW SECONDS")));
                return;
            case "cell":
                cell(Integer.parseInt(need(first, "cell N [VIEW]")), words.size() > 2 ? view(Views.rest(line, 2)) : null);
                return;
            case "type":
                View field = first == null ? null : Views.find(Views.windows(current()), first, true);
                type(field != null ? field : view(first), words.size() > 2 ? Views.rest(line, 2) : "");
                return;
            case "enter":
                enter(first == null ? focused() : view(first));
                return;
            case "menu":
                Menus.pick(current(), Views.windows(current()), first == null ? null : Views.rest(line, 1), out);
                return;
            case "back":
                back();
                return;
            case "scroll":
                scroll(first, words.size() > 2 ? view(Views.rest(line, 2)) : null);
                return;
            case "swipe":
                swipe(first, words.size() > 2 ? view(Views.rest(line, 2)) : null);
                return;
            case "shot":
                shot(need(first, "shot FILE.png"));
                return;
            case "wait":
                await(need(first, "wait SECONDS|TEXT"), Views.rest(line, 1));
                return;
            case "notifications":
                listNotifications();
                return;
            case "notification":
                tapNotification(Integer.parseInt(need(first, "notification N")));
                return;
            case "dismiss":
                dismissNotification(Integer.parseInt(need(first, "dismiss N")));
                return;
            case "launch":
                launch();
                return;
            case "open":
                open(need(first, "open URI"));
                return;
            case "share":
                share(need(first, "share MIME TEXT|FILE..."), words.subList(Math.min(2, words.size()), words.size()),
                        words.size() > 2 ? Views.rest(line, 2) : "");
                return;
            case "log":
                log();
                return;
            case "push":
                push(words.subList(1, words.size()));
                return;
            case "key":
                key(need(first, "key NAME"));
                return;
            case "referrer":
                app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                        .putExtra("referrer", need(first == null ? null : Views.rest(line, 1), "referrer TEXT")));
                out.println("host: the store hands the app its install referrer");
                return;
            case "picture":
                picture(need(first, "picture NAME|FILE"));
                return;
            case "document":
                document = new File(need(first, "document FILE")).getAbsoluteFile();
                out.println("host: the document picker offers " + document);
                return;
            case "network":
                network("up".equals(need(first, "network down|up")));
                return;
            case "barcode":
                need(first, "barcode TEXT");
                HostMedia.HostCamera.held = Views.rest(line, 1);
                out.println("host: a QR code of '" + HostMedia.HostCamera.held + "' is held up to the camera");
                return;
            case "location":
                HostLocation.report(app, Double.parseDouble(need(first, "location LAT LON")), Double.parseDouble(need(words.size() > 2 ? words.get(2) : null, "location LAT LON")));
                out.println("host: location " + first + ", " + words.get(2));
                return;
            case "contact":
                addContact(need(first, "contact NAME PHONE"), need(words.size() > 2 ? Views.rest(line, 2) : null, "contact NAME PHONE"));
                return;
            case "deny":
            case "grant": {
                // The user refuses a permission in the system's dialog (or turns it on again in the app's settings).
                String name = need(first, verb + " PERMISSION");
                name = name.contains(".") ? name : "android.permission." + name;
                if (verb.equals("deny")) {
                    shadowOf(app).denyPermissions(name);
                } else {
                    shadowOf(app).grantPermissions(name);
                }
                out.println("host: " + name + (verb.equals("deny") ? " refused" : " granted"));
                return;
            }
            default:
                throw new HostError("no command '" + verb + "' ('help' lists them)");
        }
    }

    /** The receivers Robolectric registered from the manifest at start (a device holds them apart from those the code registers). */
    List<android.content.BroadcastReceiver> manifestReceivers;
    /** The network the phone had before 'network down'. */
    android.net.NetworkInfo network;

    /**
     * The phone's network goes down or comes back: the connectivity service says so and sends
     * CONNECTIVITY_ACTION, which a device hands to the manifest's receivers only for a target below 24 (N),
     * and from 24 only to receivers the code registered.
     */
    void network(boolean up) {
        // Only the active network info is swapped, not the one that was active at the first
        // 'network' command. For a target of 24 or above, the broadcast goes straight to each
        // code-registered receiver's onReceive on this thread. The platform instead queues it to
        // the receiver's thread, so the receiver runs after the current looper task rather than
        // inside it.
        android.net.ConnectivityManager connectivity = app.getSystemService(android.net.ConnectivityManager.class);
        network = network == null ? connectivity.getActiveNetworkInfo() : network;
        shadowOf(connectivity).setActiveNetworkInfo(up ? network : null);
        Intent change = new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION).putExtra(android.net.ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up);
        out.println("host: network " + (up ? "up" : "down"));
        if (app.getApplicationInfo().targetSdkVersion < android.os.Build.VERSION_CODES.N) {
            app.sendBroadcast(change);
            return;
        }
        for (org.robolectric.shadows.ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            if (!manifestReceivers.contains(registered.broadcastReceiver) && registered.intentFilter.hasAction(change.getAction())) {
                registered.broadcastReceiver.onReceive(registered.context, change);
            }
        }
    }

    static String need(String word, String usage) {
        if (word == null) {
            throw new HostError("usage: " + usage);
        }
        return word;
    }

    Activity current() {
        Entry top = top();
        if (top == null) {
            throw new HostError("no activity open ('launch' starts the app)");
        }
        return top.activity();
    }

    View view(String key) {
        need(key, "a VIEW (id name or text)");
        View view = Views.find(Views.windows(current()), key);
        if (view == null) {
            throw new HostError("no visible view '" + key + "' ('screen' lists them)");
        }
        return view;
    }

    View focused() {
        List<View> windows = Views.windows(current());
        for (int i = windows.size() - 1; i >= 0; i--) {
            View focus = windows.get(i).findFocus();
            if (focus != null) {
                return focus;
            }
        }
        throw new HostError("no text field has the focus");
    }

    /** A finger on the view's visible centre, through the host's input path (window order, touch modality). */
    void tap(View view, boolean hold) {
        int[] at = Views.centreOnScreen(view);
        if (at == null) {
            throw new HostError("the view is not on screen (scroll to it first)");
        }
        List<View> windows = Views.windows(current());
        View topWindow = windows.isEmpty() ? null : windows.get(windows.size() - 1);
        if (topWindow != null && view.getRootView() != topWindow) {
            out.println("host: a " + Views.kind(topWindow) + " is over '" + Views.label(view) + "'; the touch goes where it lands");
        }
        long down = SystemClock.uptimeMillis();
        List<View> gesture = touch(windows, motion(down, down, MotionEvent.ACTION_DOWN, at));
        pass(hold ? ViewConfiguration.getLongPressTimeout() * 2L : 50);
        touch(gesture, motion(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at));
        pass(0);
    }

    /** A finger kept on the view's centre for the given real time (the app's clock moves with it), then lifted. */
    void hold(View view, double seconds) throws InterruptedException {
        int[] at = Views.centreOnScreen(view);
        if (at == null) {
            throw new HostError("the view is not on screen (scroll to it first)");
        }
        long down = SystemClock.uptimeMillis();
        List<View> gesture = touch(Views.windows(current()), motion(down, down, MotionEvent.ACTION_DOWN, at));
        settle((long) (seconds * 1000));
        touch(gesture, motion(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at));
        pass(0);
    }

    /** A tap on the Nth item (from 1) that the list, grid or tab strip shows now. */
    void cell(int number, View inside) {
        List<View> items = Views.items(Views.windows(current()), inside);
        if (number < 1 || number > items.size()) {
            throw new HostError("the list shows " + items.size() + " items");
        }
        tap(items.get(number - 1), false);
    }

    /**
     * As the window manager routes a touch: only to the shown windows of the activity in front (a
     * stopped activity's popups and dialogs are hidden with it), to the top one that is
     * touch-modal (focusable, not marked otherwise) or holds the point, in z-order (window type,
     * then the later window above); a window watching for outside touches that did not get the
     * press is told of it. Returns the window that took it, where the rest of its gesture goes (as on a device).
     */
    static List<View> touch(List<View> shown, MotionEvent event) {
        List<View> windows = touchable(shown);
        for (int i = 0; i < windows.size(); i++) {
            View root = windows.get(i);
            int flags = ((WindowManager.LayoutParams) root.getLayoutParams()).flags;
            int[] origin = new int[2];
            root.getLocationOnScreen(origin);
            if (stops(root, i == windows.size() - 1, event.getRawX(), event.getRawY())) {
                event.offsetLocation(-origin[0], -origin[1]);
                root.dispatchTouchEvent(event);
                event.offsetLocation(origin[0], origin[1]);
                return List.of(root);
            }
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                    && (flags & WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH) != 0) {
                MotionEvent outside = MotionEvent.obtain(event);
                outside.setAction(MotionEvent.ACTION_OUTSIDE);
                outside.offsetLocation(-origin[0], -origin[1]);
                root.dispatchTouchEvent(outside);
                outside.recycle();
            }
        }
        return List.of();
    }

    /**
     * The windows a touch may go to, top one first (window type, then the later window above); a
     * sub-window (a popup) stacks with the window it is attached to, so a dialog shown later is above
     * a popup over the activity.
     */
    static List<View> touchable(List<View> shown) {
        List<View> windows = new ArrayList<>();
        Map<View, Integer> layer = new HashMap<>();
        for (View root : shown) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            int type = params.type;
            if (type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && type <= WindowManager.LayoutParams.LAST_SUB_WINDOW) {
                for (View parent : shown) {
                    if (parent != root && parent.getWindowToken() == params.token) {
                        type = ((WindowManager.LayoutParams) parent.getLayoutParams()).type;
                    }
                }
            }
            layer.put(root, type);
            if ((params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0) {
                windows.add(0, root);
            }
        }
        windows.sort((a, b) -> layer.get(b) - layer.get(a));
        return windows;
    }

    /** Whether a touch at the screen point stops at this window: the last one, one holding the point, or a touch-modal one. */
    static boolean stops(View root, boolean last, float rawX, float rawY) {
        int flags = ((WindowManager.LayoutParams) root.getLayoutParams()).flags;
        int[] origin = new int[2];
        root.getLocationOnScreen(origin);
        float x = rawX - origin[0], y = rawY - origin[1];
        boolean inside = x >= 0 && y >= 0 && x < root.getWidth() && y < root.getHeight();
        return last || inside
                || (flags & (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)) == 0;
    }

    static MotionEvent motion(long down, long time, int action, int[] at) {
        MotionEvent event = MotionEvent.obtain(down, time, action, at[0], at[1], 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        return event;
    }

    static void inject(android.view.InputEvent event) {
        ShadowUiAutomation.injectInputEvent(event);
    }

    /** As a keyboard would: focus the field, select what it holds and commit the new text in its place. */
    void type(View view, String text) {
        if (!view.onCheckIsTextEditor()) {
            throw new HostError("'" + Views.label(view) + "' is not a text field");
        }
        view.requestFocus();
        InputConnection connection = view.onCreateInputConnection(new EditorInfo());
        if (connection == null) {
            throw new HostError("'" + Views.label(view) + "' takes no typing");
        }
        int length = view instanceof TextView ? ((TextView) view).getText().length() : 0;
        connection.beginBatchEdit();
        connection.setSelection(0, length);
        connection.commitText(text, 1);
        connection.endBatchEdit();
    }

    void enter(View view) {
        EditorInfo info = new EditorInfo();
        InputConnection connection = view.onCreateInputConnection(info);
        if (connection == null) {
            throw new HostError("'" + Views.label(view) + "' is not a text field");
        }
        int action = info.imeOptions & EditorInfo.IME_MASK_ACTION;
        if ((info.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0
                || action == EditorInfo.IME_ACTION_NONE || action == EditorInfo.IME_ACTION_UNSPECIFIED) {
            long now = SystemClock.uptimeMillis();
            connection.sendKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0));
            connection.sendKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0));
        } else {
            connection.performEditorAction(action);
        }
    }

    /**
     * As a photo lands on the phone (taken by its camera app, or copied onto it): the file in
     * DCIM/Camera, filed in the media store as the media scanner does.
     */
    void picture(String name) throws Exception {
        File given = new File(name).getAbsoluteFile();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        folder.mkdirs();
        File target = new File(folder, given.isFile() ? given.getName() : name + ".jpg");
        try (OutputStream stream = new FileOutputStream(target)) {
            stream.write(given.isFile() ? java.nio.file.Files.readAllBytes(given.toPath()) : HostMedia.scene(name, 640, 480));
        }
        out.println("host: " + target + " is in the media store as " + HostMedia.scan(app, target));
    }

    /** A hardware key by its KeyEvent name (KEYCODE_ may be left off), to the focused window. */
    void key(String name) {
        current();
        String upper = name.toUpperCase();
        int code = KeyEvent.keyCodeFromString(upper.startsWith("KEYCODE_") ? upper : "KEYCODE_" + upper);
        if (code == KeyEvent.KEYCODE_UNKNOWN) {
            throw new HostError("no key " + name);
        }
        long now = SystemClock.uptimeMillis();
        inject(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        pass(50);
        inject(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        pass(0);
    }

    /** The back key, to the focused window (a dialog or popup first, else the activity). */
    void back() {
        current();
        long now = SystemClock.uptimeMillis();
        inject(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        pass(50);
        inject(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        pass(0);
    }

    void scroll(String direction, View inside) {
        int sign;
        if ("down".equals(direction)) {
            sign = 1;
        } else if ("up".equals(direction)) {
            sign = -1;
        } else {
            throw new HostError("usage: scroll down|up [VIEW]");
        }
        View target = Views.scrollable(Views.windows(current()), inside, sign);
        if (target == null) {
            throw new HostError("nothing scrolls " + direction);
        }
        // The view is moved directly by four fifths of its height, with no touch gesture. The
        // app's touch listeners, drag detection and fling handling therefore hear nothing of it,
        // unlike a finger scroll on a device. Example: a 640 px list moves by 512 px.
        int dy = sign * target.getHeight() * 4 / 5;
        if (target instanceof AbsListView) {
            ((AbsListView) target).scrollListBy(dy);
        } else {
            target.scrollBy(0, dy);
        }
    }

    /** A finger drawn across the view (else the top window) a way: left or right, from one side to the other. */
    void swipe(String direction, View inside) {
        if (!"left".equals(direction) && !"right".equals(direction)) {
            throw new HostError("usage: swipe left|right [VIEW]");
        }
        List<View> windows = Views.windows(current());
        View view = inside != null ? inside : windows.get(windows.size() - 1);
        int[] origin = new int[2];
        view.getLocationOnScreen(origin);
        int left = origin[0] + view.getWidth() / 5, right = origin[0] + view.getWidth() * 4 / 5, y = origin[1] + view.getHeight() / 2;
        boolean toLeft = "left".equals(direction);
        drag(new int[]{toLeft ? right : left, y}, new int[]{toLeft ? left : right, y});
    }

    /** A finger put down at a point and lifted there (a tap), or moved to another point first (a swipe). */
    void drag(int[] from, int[] to) {
        long down = SystemClock.uptimeMillis();
        List<View> gesture = touch(Views.windows(current()), motion(down, down, MotionEvent.ACTION_DOWN, from));
        int[] at = from;
        for (int step = 1; to != null && step <= 10; step++) {
            pass(16);
            at = new int[]{from[0] + (to[0] - from[0]) * step / 10, from[1] + (to[1] - from[1]) * step / 10};
            touch(gesture, motion(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, at));
        }
        pass(to == null ? 50 : 0);
        touch(gesture, motion(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at));
        pass(0);
    }

    /**
     * The screen as the device shows it, drawn by the native graphics: every window of the current activity,
     * over those of the activity below while its window is floating or translucent (as its theme tells the device).
     */
    void shot(String file) throws Exception {
        List<View> windows = Views.windows(current());
        for (int i = stack.size() - 1; i > 0
                && ActivityInfo.isTranslucentOrFloating(stack.get(i).activity().getWindow().getWindowStyle()); i--) {
            windows.addAll(0, Views.windows(stack.get(i - 1).activity()));
        }
        Bitmap bitmap = Views.draw(windows);
        if (bitmap == null) {
            throw new HostError("no screenshot (no window shown)");
        }
        File target = new File(file).getAbsoluteFile();
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        try (OutputStream stream = new FileOutputStream(target)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        out.println("host: saved " + target + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    void await(String first, String text) throws InterruptedException {
        long seconds = -1;
        try {
            seconds = Long.parseLong(first);
        } catch (NumberFormatException notNumber) {
            // a text to wait for
        }
        if (seconds >= 0) {
            settle(seconds * 1000);
            return;
        }
        long end = realMillis() + 30_000;
        while (realMillis() < end) {
            Entry top = top();
            if (top != null && Views.screen(top.activity(), Views.windows(top.activity())).toLowerCase()
                    .contains(text.toLowerCase())) {
                return;
            }
            settle(100);
        }
        throw new HostError("'" + text + "' did not show within 30 s");
    }

    void listNotifications() {
        StatusBarNotification[] posted = notifications();
        if (posted.length == 0) {
            out.println("host: no notifications");
        }
        for (int i = 0; i < posted.length; i++) {
            out.println("  " + (i + 1) + ". " + describe(posted[i].getNotification()));
        }
    }

    void tapNotification(int number) throws Exception {
        StatusBarNotification[] posted = notifications();
        if (number < 1 || number > posted.length) {
            throw new HostError("no notification " + number + " ('notifications' lists them)");
        }
        StatusBarNotification chosen = posted[number - 1];
        Notification notification = chosen.getNotification();
        PendingIntent content = notification.contentIntent;
        if (content == null) {
            throw new HostError("the notification opens nothing");
        }
        if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            app.getSystemService(NotificationManager.class).cancel(chosen.getTag(), chosen.getId());
        }
        content.send();
    }

    /** As the user swipes a notification away: it is cancelled and its delete intent sent. */
    void dismissNotification(int number) throws Exception {
        StatusBarNotification[] posted = notifications();
        if (number < 1 || number > posted.length) {
            throw new HostError("no notification " + number + " ('notifications' lists them)");
        }
        StatusBarNotification chosen = posted[number - 1];
        app.getSystemService(NotificationManager.class).cancel(chosen.getTag(), chosen.getId());
        if (chosen.getNotification().deleteIntent != null) {
            chosen.getNotification().deleteIntent.send();
        }
    }

    void open(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(intent, -1, "a link");
    }

    /**
     * Text goes as EXTRA_TEXT; files as file:// streams, several of them in one SEND_MULTIPLE (a video
     * one the device's decoder reads, as it reads any real file).
     */
    void share(String mime, List<String> items, String text) throws Exception {
        Intent intent;
        if (mime.startsWith("text/plain") && !items.isEmpty() && !new File(items.get(0)).isFile()) {
            intent = new Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_TEXT, text);
        } else {
            ArrayList<Uri> streams = new ArrayList<>();
            for (String item : items) {
                File file = new File(item).getAbsoluteFile();
                if (!file.isFile()) {
                    throw new HostError("no file " + file);
                }
                if (mime.startsWith("video/") || file.getName().toLowerCase().endsWith(".mp4")) {
                    HostMedia.share(file);
                }
                streams.add(Uri.fromFile(file));
            }
            if (streams.size() == 1) {
                intent = new Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, streams.get(0));
            } else {
                intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType(mime)
                        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
            }
        }
        start(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1, "a share");
    }

    /** As the user adds a contact in the phone's contacts app: a name and a number in the phone book. */
    void addContact(String name, String phone) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
        app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
        out.println("host: " + name + " (" + phone + ") is in the phone book");
    }

    /**
     * As the push service delivers a message: the app's service for the messaging event is made
     * and handed the message (its data as the extras), as the push transport hands it.
     */
    void push(List<String> pairs) throws Exception {
        // A new messaging service is built for every push and is never destroyed. On a device a
        // running service instance would be reused and later torn down.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        for (String pair : pairs) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                throw new HostError("usage: push KEY=VALUE...");
            }
            intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null) {
            throw new HostError("no service of the app takes " + intent.getAction());
        }
        Class<? extends Service> type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
        Service service = Robolectric.buildService(type, intent.setClassName(app, info.serviceInfo.name)).create().get();
        ((FirebaseMessagingService) service).handleIntent(intent.setAction("com.google.android.c2dm.intent.RECEIVE"));
    }

    /** As the system does: a service the app (or a library in it) starts is created and given its intent. */
    void runServices() throws Exception {
        // Each start builds and creates a new service instance, and every onStartCommand gets
        // startId 1. onDestroy is never called. The platform creates a started service once, calls
        // onStartCommand again on the running instance with a rising startId, and destroys it when
        // it stops.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info == null) {
                out.println("host: the app started " + intent + ", which no service of the app takes");
                continue;
            }
            out.println("host: " + info.serviceInfo.name + " runs (" + intent.getAction() + ")");
            Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class),
                    intent.setClassName(app, info.serviceInfo.name)).create().startCommand(0, 1);
        }
    }

    long lastSmsCheck;

    /**
     * As the phone with Play services' SMS retriever: while the retriever the app started waits,
     * the SMS sent to the number the app registers are fetched about once a second from the server
     * stand-in (its /sms stands for the phone network), and the first reaches the app as the
     * retriever's broadcast.
     */
    void fetchSms() throws Exception {
        if (!SmsRetrieverClient.isWaiting() || realMillis() - lastSmsCheck < 1000) {
            return;
        }
        lastSmsCheck = realMillis();
        int countryCode = ActivityLauncher.getPollStore().getRegisterCountryCode();
        long nationalNumber = ActivityLauncher.getPollStore().getRegisterNationalNumber();
        java.net.URLConnection sms = new java.net.URL("http://" + System.getProperty("lorvalix.endpoint")
                + "/sms?to=" + countryCode + ":" + nationalNumber).openConnection();
        sms.setConnectTimeout(1000);
        sms.setReadTimeout(2000);
        for (String text : new String(sms.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
            if (!text.isEmpty()) {
                out.println("host: SMS to +" + countryCode + " " + nationalNumber + ": " + text
                        + (SmsRetrieverClient.deliver(app, text) ? " (the SMS retriever hands it to the app)" : ""));
            }
        }
    }

    /** As the job scheduler does: a pending job runs once its minimum latency has passed. */
    void runJobs() throws Exception {
        // Only the minimum latency is honoured. Network, charging, idle and deadline constraints
        // are not checked. The latency is counted from the first tick that sees the job, not from
        // when it was scheduled. The job is cancelled before onStartJob, so a periodic job runs
        // once and is not run again, whereas the platform's scheduler waits for the constraints
        // and keeps periodic jobs. The service is built anew for each run and never destroyed.
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        long now = realMillis();
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            Long since = jobsSeen.putIfAbsent(job.getId(), now);
            if (since == null || now - since < job.getMinLatencyMillis()) {
                continue;
            }
            jobsSeen.remove(job.getId());
            scheduler.cancel(job.getId());
            out.println("host: job " + job.getId() + " runs (" + job.getService().getClassName() + ")");
            Class<? extends JobService> type = Class.forName(job.getService().getClassName()).asSubclass(JobService.class);
            // The platform's parameters of the run: the job's id, nothing else set.
            Constructor<?> make = JobParameters.class.getDeclaredConstructors()[0];
            for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
                if (c.getParameterCount() > make.getParameterCount()) {
                    make = c;
                }
            }
            Object[] args = new Object[make.getParameterCount()];
            boolean idSet = false;
            for (int i = 0; i < args.length; i++) {
                Class<?> kind = make.getParameterTypes()[i];
                if (kind == int.class) {
                    args[i] = idSet ? 0 : job.getId();
                    idSet = true;
                } else if (kind == boolean.class) {
                    args[i] = false;
                }
            }
            make.setAccessible(true);
            Robolectric.buildService(type).create().get().onStartJob((JobParameters) make.newInstance(args));
        }
    }

    void log() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (int i = Math.min(logsSeen, logs.size()); i < logs.size(); i++) {
            ShadowLog.LogItem item = logs.get(i);
            out.println("  " + "VVDIWEA".charAt(Math.max(0, Math.min(6, item.type - 1))) + "/" + item.tag + ": " + item.msg
                    + (item.throwable == null ? "" : " " + item.throwable));
        }
        logsSeen = logs.size();
    }
}
