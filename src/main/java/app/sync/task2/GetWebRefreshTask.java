/*
 * Asks a web service for refreshed data and broadcasts the returned JSON as text through the sync
 * service's load tracker. fetchRefresh turns the filter text into a URL and a field map in the
 * same way as the options request, then queues the task. WebTask.doWork posts the request and
 * calls onResult, which broadcasts directly without switching to the main thread.
 */
package app.sync.task2;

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
import com.weltatix.gson.GsonException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class GetWebRefreshTask extends WebTask {

    public GetWebRefreshTask(ActionBarActivityBase owner, String uuid, String url, String payload) {
        // Uses WebTask's default, so a progress toast is shown while the request runs.
        super(owner, uuid, url, payload);
    }

    /**
     * Lade die Aktualisierung im Hintergrund
     */
    public static void fetchRefresh(ActionBarActivityBase owner, Token bridgeToken, Token bridgeType, String filterContent, JsonObject propsA, JsonObject propsB, FormItem item) {
        // item.source must be a Template; its flags and the bridge token are merged into the
        // filter text before it is split into the URL line and key/value lines.
        Token filterFlag = ((Template) item.source).getFlags();
        filterContent = ActivityLauncher.appendLink(filterFlag, bridgeToken, filterContent);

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
                // fails FieldSpec parsing.
                if (name.length() > 0 && channel != null) {
                    fields.put(name, channel);
                }
            }
        }

        // An empty URL shows a toast and queues nothing; unlike the other requests, this call is
        // not logged.
        if (TextUtils2.isNullOrEmpty(url)) {
            AndroidUtils.showToastResource(R.string.str_nothing_to_see);
            return;
        }

        try {
            JsonObject fieldMap = new JsonObject();
            for (Map.Entry<String, FieldSpec> entry : fields.entrySet()) {
                // Each field is sent by its spec's name under the trimmed line name, with no cell
                // object.
                fieldMap.putString(entry.getKey(), entry.getValue().name);
            }
            TableBridge adapter = ActivityLauncher.jsonAdapter;
            JsonObject jsonRequest = adapter.buildRequestParams(bridgeToken, bridgeType, url, fieldMap, null, propsA, propsB);

            String uuid = ActivityLauncher.jsonAdapter.newRandomToken();
            GetWebRefreshTask task = new GetWebRefreshTask(owner, uuid, url, jsonRequest.toString());
            SyncService.INSTANCE.downloadQueue.enqueue(task);
        } catch (GsonException e) {
            // A serialization error is logged, and no task is queued.
            AppLogger.logError(e, "TaskGetWebRefresh");
        }
    }

    @Override
    public void onResult(JsonObject webOptions) {
        String text = webOptions != null ? webOptions.toString() : null;
        // Broadcasts from the task worker; failures send no broadcast at all, because this class
        // keeps WebTask's empty onFailed.
        SyncService.INSTANCE.loadTracker.broadcastWebRefresh(text);
    }
}
