/*
 * Base for background web-service requests. It posts a JSON payload to a URL on the task worker,
 * shows an optional progress toast, and passes the signal's payload to onResult or reports
 * onFailed. Each successful payload also goes into a small static cache keyed by the task's uuid,
 * from which takeCached removes it. When the service reports a missing or invalid plugin auth
 * token, the task stays queued and is handed to an OAuthLoginThread as its callback. addOAuthToken
 * then rewrites the payload, and finish resubmits the task.
 */
package app.sync.task2;

import com.lorvalix.R;
import com.lorvalix.service.network.rpc.HttpException;
import com.weltatix.dto.entity.DtoSignal;
import com.weltatix.dto.entity.DtoSignalCode;
import com.weltatix.dto.http.auth.DtoOAuthTokenMap;

import app.contact.activity.ActionBarActivityBase;
import app.http.HttpClient;
import app.oauth.OAuthCallback;
import app.oauth.OAuthLoginThread;
import app.serialization.GsonAdapters;
import app.serialization.JsonObject;
import app.task.core.Task;
import app.task.core.TaskKey;
import app.task.core.TaskPriority;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.ui.DelayedToast;
import app.ui.util.ActivityLauncher;
import app.util.TextUtils2;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Asynchrone Web-Dienstanfrage, deren Ergebnis zwischengespeichert wird.
 */
public class WebTask extends Task implements OAuthCallback {

    /**
     * Not final, because addOAuthToken replaces it with a reserialized copy that carries the token
     * map.
     */
    public String payload;
    /**
     * Normalized in the constructor and trimmed in place by doWork.
     */
    public String url;
    public boolean active;
    public boolean showProgress;
    /**
     * Key under which doWork caches the successful payload.
     */
    public final String uuid;
    /** Behält nur die beiden zuletzt empfangenen Ergebnisse */
    public final static Map<String, JsonObject> cache = new LinkedHashMap<String, JsonObject>() {
        @Override
        public boolean removeEldestEntry(Map.Entry<String, JsonObject> eldest) {
            // Checked after each put in insertion order, so a third result evicts the oldest
            // whether or not takeCached has collected it.
            return size() > 2;
        }
    };
    /**
     * Besitzer
     */
    public final WeakReference<ActionBarActivityBase> ownerRef;

    public void onResult(JsonObject object) {
        // Every subclass in this package overrides this; the base version throws after doWork has
        // already cached the payload.
        throw new NullPointerException();
    }

    /**
     * Subclasses that keep this no-op, such as GetWebRefreshTask, ignore failures.
     */
    public void onFailed() {
    }

    public WebTask(ActionBarActivityBase owner, String uuid, String url, String payload) {
        this(owner, uuid, url, payload, true);
    }

    public WebTask(ActionBarActivityBase owner, String uuid, String url, String payload, boolean showProgres) {
        // The key uses the URL as passed in, before proxy normalization, and the same name for
        // every subclass.
        super(TaskPriority.NORMAL, new TaskKey("TaskGetWebTable", url));
        this.ownerRef = new WeakReference<ActionBarActivityBase>(owner);
        this.uuid = uuid;
        this.url = ActivityLauncher.getPrefStore().normalizeProxy(url);
        this.payload = payload;
        this.showProgress = showProgres;
    }

    @Override
    public void submit() {
        super.submit();
    }

    /** Hintergrundverarbeitung */
    @Override
    public void doWork() {
        // The assignment in the condition stores the trimmed URL. A null, blank or non-http URL
        // drops the task without calling onFailed, so the caller gets no callback.
        if (url == null || (url = url.trim()).length() == 0 || !url.startsWith("http")) {
            removeFromQueue();
            return;
        }

        // Cleared only on the OAuth path, so that the finally block leaves the task queued for its
        // rerun.
        boolean remove = true;
        DelayedToast progress = null;
        // Zeige Fortschrittsanzeige
        if (showProgress) {
            progress = AndroidUtils.createToastTask(R.string.str_working);
        }
        try {
            // führe Scriptanfrage durch
            DtoSignal signal = DtoSignal.parse(HttpClient.postJson(url, payload));
            if (progress != null) {
                progress.cancel();
            }
            // A reply that gives no signal counts as a failure, and the finally block still
            // removes the task.
            if (signal == null) {
                onFailed();
                return;
            }

            // A success flag with no payload is treated as an error, which lets onResult rely on a
            // non-null payload.
            if (!signal.isSuccess() || signal.getPayload() == null) {
                DtoSignalCode code = signal.code;

                // OAuth-Ticket muss erneuert werden
                if (code == DtoSignalCode.PLUGIN_AUTH_TOKEN_INVALID || code == DtoSignalCode.PLUGIN_AUTH_TOKEN_MISSING) {
                    OAuthLoginThread oAuthThread = new OAuthLoginThread(this, signal);
                    oAuthThread.start();
                    remove = false;
                }

                // kein Erfolg
                else {
                    onFailed();

                    // Fehlermeldung ausgeben
                    AndroidUtils.showSignalError(signal);
                }
                return;
            }

            // Verwende die Rückgabemeldung
            String message = signal.getValue();
            // A service message is shown to the user even when the call succeeds.
            if (!TextUtils2.isNullOrEmpty(message)) {
                AndroidUtils.showToastMessage(message);
            }

            JsonObject json = signal.getPayload();
            // Writes here and removals in takeCached both lock the shared static map, because
            // LinkedHashMap does no locking itself.
            synchronized (cache) {
                cache.put(uuid, json);
            }
            // Called after caching, so takeCached with this uuid already finds the result while
            // onResult runs.
            onResult(json);
        } catch (HttpException e) {
            // On a network failure the caller is told first, then the progress toast is cancelled
            // and a retry-later message is shown.
            onFailed();
            if (progress != null) {
                progress.cancel();
            }
            AndroidUtils.showToast(R.string.str_service_not_reachable_please_try_later);
            AppLogger.logError(e, "TaskGetWebTable");
        } finally {
            if (remove) {
                removeFromQueue();
            }
        }
    }

    /**
     * Ends an OAuth renewal: the task, kept queued while it ran, runs again, with the token the
     * renewal added to the payload or, when none was added, asking for the login again.
     */
    public void finish() {
        submit();
    }

    /**
     * Meldet einen Fehlschlag und entfernt die Anfrage aus der Warteschlange
     */
    public void stopWithFailure() {
        onFailed();
        super.removeFromQueue();
    }

    /**
     * Entnimmt das zwischengespeicherte Ergebnis.
     */
    public static JsonObject takeCached(String uuid) {
        synchronized (cache) {
            // remove returns the entry and drops it, so a second call with the same uuid gets
            // null.
            return cache.remove(uuid);
        }
    }

    @Override
    public String getTaskName() {
        return "TaskGetWebTable";
    }

    // --------------------- OAuth ---------------------

    @Override
    public void addOAuthToken(DtoOAuthTokenMap tokenSet) {
        // The payload must parse as a JSON object; it is rebuilt so that only the oAuthTokenMap
        // member changes.
        com.google.gson.JsonObject props = GsonAdapters.fromJson(this.payload).getAsJsonObject();
        JsonObject gsonMap = tokenSet.toGson();
        // A null token set removes any earlier token map instead of leaving a stale one.
        if (gsonMap == null) {
            props.remove("oAuthTokenMap");
        }
        else {
            props.add("oAuthTokenMap", gsonMap.json);
        }
        // The next doWork, started by finish, posts this updated payload.
        this.payload = props.toString();
    }

}
