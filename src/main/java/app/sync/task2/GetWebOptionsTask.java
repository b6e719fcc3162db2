/*
 * Fetches the data for a form item from a web service and, on success, opens that form with the
 * returned JSON, telling an optional listener how the request ended. fetchOptions adds the item's
 * template flags and the bridge token to the filter text. It takes the first line of that text as
 * the URL and the rest as name/field pairs, then queues the task. WebTask.doWork posts the request
 * and calls onResult or onFailed, which hand their UI work to the main thread. Owner and listener
 * are held only weakly, so a closed activity or an unreferenced listener gets no callback.
 */
package app.sync.task2;

import android.util.Log;

import app.contact.activity.ActionBarActivityBase;
import app.form.field.FieldSpec;
import app.selector.form.FormItem;
import app.serialization.JsonObject;
import app.sync.model.TableBridge;
import app.sync2.SyncService;
import app.form.logic.Template;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;
import app.util.TextUtils2;

import com.lorvalix.R;
import com.lorvalix.view.selector.catalog.CatalogBrowser;
import com.weltatix.gson.GsonException;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Asynchrone Web-Dienstanfrage, die bei Erfolg das Formular öffnet.
 */
public class GetWebOptionsTask extends WebTask {

    public GetWebOptionsTask(ActionBarActivityBase owner, String uuid, String url, String content, FormItem item, Listener listener) {
        // Passes showProgress explicitly; the value matches WebTask's default.
        super(owner, uuid, url, content, true);
        // Sets this class's own ownerRef, which hides WebTask's field of the same name; both refer
        // to the same owner.
        this.ownerRef = new WeakReference<ActionBarActivityBase>(owner);
        this.listenerRef = new WeakReference<Listener>(listener);
        this.item = item;
    }

    /**
     * Erfolgreich
     */
    @Override
    public void onResult(final JsonObject result) {
        Log.i("TaskWebInt", new StringBuilder("Success ").append(key.toString()).toString());

       Runnable r = new Runnable() {
            @Override
            public void run() {
                ActionBarActivityBase owner = ownerRef.get();
                if (owner != null) {
                    Listener listener = listenerRef.get();
                    if (listener != null) {
                        // The listener hears of success before the form opens, and only while the
                        // owner activity still exists.
                        listener.onSuccess(item);
                    }

                    // result is not null here, because doWork calls onResult only after checking
                    // that the payload is present.
                    ActivityLauncher.openForm(owner, item, true, result.toString(), null);

                    // When the request came from a catalog browser, that browser is closed once
                    // the form is open.
                    if (owner instanceof CatalogBrowser) {
                        owner.finish();
                    }
                }
            }
        };
        AndroidUtils.mainHandler.post(r);
    }

    @Override
    public void onFailed() {
        // The owner is checked on the calling thread before posting; once it is gone, the listener
        // is not told of the failure.
        ActionBarActivityBase owner = ownerRef.get();
        if (owner != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    Listener listener = listenerRef.get();
                    if (listener != null) {
                        listener.onFailure(item);
                    }
                }
            };
            AndroidUtils.mainHandler.post(r);
        }
    }

    /**
     * Listener für Web-Lade-Operationen
     */
    public interface Listener {
        void onSuccess(FormItem source);
        void onFailure(FormItem source);
    }

    public final WeakReference<ActionBarActivityBase> ownerRef;
    /**
     * Being weak, the listener must be kept referenced by the caller, or its callbacks are
     * skipped.
     */
    public final WeakReference<Listener> listenerRef;
    public final FormItem item;

    // --------------------- Statische Methoden ---------------------

    /**
     * Öffnet einen Filtercode im Hintergrund
     * <p/>
     */
    public static void fetchOptions(final ActionBarActivityBase owner, Token bridgeToken, Token bridgeType, String filterContent, JsonObject propsA, JsonObject propsB, FormItem item, Listener listener) {
        // item.source must be a Template; its flags and the bridge token go to appendLink, which
        // rewrites the filter text before it is split.
        Token filterFlag = ((Template) item.source).getFlags();
        filterContent = ActivityLauncher.appendLink(filterFlag, bridgeToken, filterContent);

        // The first line is the URL and each later line is parsed as a key/value pair.
        String[] filterTuple = TextUtils2.tokenize(filterContent, "\n");
        String url = filterTuple[0];

        Map<String, FieldSpec> fields;
        if (filterTuple.length <= 1) {
            fields = Collections.emptyMap();
        }
        else {
            String[] lines = new String[filterTuple.length - 1];
            System.arraycopy(filterTuple, 1, lines, 0, lines.length);
            Map<String,String> tuples = TextUtils2.parseKeyValues(lines);
            fields = new LinkedHashMap<>(tuples.size());
            for (Map.Entry<String,String> e : tuples.entrySet()) {
                String name = e.getKey().trim();
                FieldSpec channel = null;
                try {
                    String key = e.getValue();
                    channel = key != null? new FieldSpec(key): null;
                } catch (Exception ex) {
                }
                // Entries with a blank name are dropped, and so are entries whose value is null or
                // fails FieldSpec parsing; parse errors are swallowed.
                if (name.length() > 0 && channel != null) {
                    fields.put(name, channel);
                }
            }
        }

        // The URL is checked only after the fields are parsed; an empty one shows a toast and
        // queues nothing.
        if (TextUtils2.isNullOrEmpty(url)) {
            AndroidUtils.showToastResource(R.string.str_nothing_to_see);
            return;
        }

        try {
            Log.i("TaskWebInt", "Call " + url);
            JsonObject fieldMap = new JsonObject();
            for (Map.Entry<String, FieldSpec> entry : fields.entrySet()) {
                // Only the field spec's name goes into the request, keyed by the trimmed line
                // name.
                fieldMap.putString(entry.getKey(), entry.getValue().name);
            }
            TableBridge adapter = ActivityLauncher.jsonAdapter;
            // No cell object is passed, so the request carries only the URL, fields and the two
            // property objects.
            JsonObject jsonRequest = adapter.buildRequestParams(bridgeToken, bridgeType, url, fieldMap, null, propsA, propsB);

            String uuid = ActivityLauncher.jsonAdapter.newRandomToken();
            GetWebOptionsTask task = new GetWebOptionsTask(owner, uuid, url, jsonRequest.toString(), item, listener);
            SyncService.INSTANCE.downloadQueue.enqueue(task);
        } catch (GsonException e) {
            AppLogger.logError(e, "TaskGetWebOptions");
        }
    }

}
