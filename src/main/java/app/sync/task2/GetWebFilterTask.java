/*
 * Sends a filter request, described by a multi-line filter text, to a web service and turns the
 * answer into one UI action. fetchFilter reads the first line as the URL and the remaining lines
 * as name/field pairs, builds the request and queues a task. After WebTask.doWork has posted it,
 * onResult wraps the payload in a WebFormItem. The item's missingKey and text-only flag then
 * choose whether to show options, broadcast text for the cell, show a filter view with the
 * embedded table, map and report data, or open a category form.
 */
package app.sync.task2;

import android.util.Log;

import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.PermissionActivity;
import app.form.field.FieldSpec;
import app.form.state.CellPath;
import app.core.model.web.OptionGroup;
import app.core.model.web.WebFormItem;
import app.geo.marker.MarkerCluster;
import app.geo.route.RouteMap;
import app.grid.snapshot.GridSnapshot;
import app.menu.Product;
import app.serialization.JsonObject;
import app.sync.model.TableBridge;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.ui.cell.CellPathBundles;
import app.ui.util.ActivityLauncher;
import app.util.StringInterner;
import app.util.TextUtils2;

import com.lorvalix.R;
import com.lorvalix.view.selector.form.SelectorForm;
import com.weltatix.gson.GsonException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class GetWebFilterTask extends WebTask {

    /**
     * Used only to tag the text broadcast with the cell it belongs to.
     */
    public final CellPath cellPath;

    public GetWebFilterTask(ActionBarActivityBase owner, String uuid, CellPath cellPath, String url, String content) {
        super(owner, uuid, url, content);
        this.cellPath = cellPath;
    }

    @Override
    public void onResult(JsonObject result) {
        // A fresh interner is used for each result; the parsed item decides which branch below
        // runs.
        WebFormItem item = new WebFormItem(new StringInterner(), result);

        // Zeige WebOptionen an
        if ("webOptions".equals(item.missingKey)) {
            // This key is checked first, so a webOptions item is shown as options even when it is
            // also text-only.
            JsonObject webOptions = item.optionGroup.toPayload();
            Runnable r = new ShowTextRunnable(GetWebFilterTask.this, webOptions);
            AndroidUtils.mainHandler.post(r);
        }

        // Öffne das Formular mit dem Text
        else if (item.isTextOnly()) {
            String text = item.options.toString();
            // Runs on the calling worker thread without posting; the broadcast tags the text with
            // the owner's activity id and this task's cell path.
            PermissionActivity owner = (SelectorForm) ownerRef.get();
            if (owner != null) {
                SyncService.INSTANCE.loadTracker.broadcastWebTextGet(owner.getActivityId(), text, CellPathBundles.toBundle(cellPath));
            }
        }

        // Zeige Filter an
        else if ("webTable".equals(item.missingKey)) {
            // Collects each non-null part of the item under its own key; absent parts are simply
            // left out.
            JsonObject dataNew = new JsonObject();

            // Inside the "webTable" branch item.missingKey is never "webId", so this only fires when
            // item.isTextOnly() also holds for a table item.
            if ("webId".equals(item.missingKey) || item.isTextOnly()) {
                dataNew.put(item.missingKey, item.options);
            }

            // eingebetteten JSON erzeugen
            else {
                GridSnapshot tableResult = item.tableResult;
                if (tableResult != null) {
                    JsonObject json = new JsonObject();
                    tableResult.writeTo(json);
                    dataNew.put("webTableResult", json);
                }

                MarkerCluster clusterItems = item.clusterItems;
                if (clusterItems != null) {
                    dataNew.put("locClusterItemSet", clusterItems.toBundle());
                }
                RouteMap polylines = item.polylines;
                if (polylines != null) {
                    dataNew.put("locPolylineMap", polylines.toBundle());
                }

                String htmlReport = item.htmlReport;
                if (htmlReport != null) {
                    dataNew.putString("htmlReport", htmlReport);
                }
                byte[] pdfReport = item.pdfReport;
                if (pdfReport != null) {
                    // The PDF bytes are Base64-encoded so they can travel as a JSON string.
                    dataNew.putString("pdfReport", ActivityLauncher.jsonAdapter.encodeBase64(pdfReport));
                }

                OptionGroup optionGroup = item.optionGroup;
                if (optionGroup != null) {
                    dataNew.put("webOptions", optionGroup.toPayload());
                }
                Product categoryItem = item.categoryItem;
                if (categoryItem != null) {
                    JsonObject item1;
                    try {
                        item1 = categoryItem.buildJson();
                    } catch (GsonException e) {
                        // The error is rethrown unchecked, so it leaves onResult and also doWork,
                        // which catches only HttpException; doWork's finally block still removes
                        // the task.
                        throw new RuntimeException(e);
                    }
                    dataNew.put("webCategory", item1);
                }

                // Always true in this branch, so the data ends up nested, e.g. {"webTable":
                // {"webTableResult": {...}, "htmlReport": "..."}}.
                if ("webTable".equals(item.missingKey)) {                        // unter dem Typ einbetten
                    JsonObject data = new JsonObject();
                    data.put(item.missingKey, dataNew);
                    dataNew = data;
                }
            }

            Runnable r = new ShowFilterRunnable(GetWebFilterTask.this, dataNew);
            AndroidUtils.mainHandler.post(r);
        }

        else if ("webCategory".equals(item.missingKey)) {
            // Opens the category form on the main thread; any other missingKey value on an item
            // that is not text-only leads to no action.
            Product categoryItem = item.categoryItem;
            Runnable r = new OpenFormRunnable(GetWebFilterTask.this, categoryItem);
            AndroidUtils.mainHandler.post(r);
        }
    }

    /**
     * Öffnet einen Filtercode im Hintergrund
     * <p/>
     */
    public static void fetchFilter(ActionBarActivityBase owner, Token tokenA, Token tokenB, String filterContent, JsonObject propsA, JsonObject propsB, CellPath cellPath) {
        // Before parsing, the filter text is extended with the link from the enterprise central's
        // chat facet; no bridge token is passed here, unlike the options and refresh requests.
        filterContent = ActivityLauncher.appendLink(SyncService.INSTANCE.enterpriseCentral.getFacetChat(), null, filterContent);

        // The first line is the URL and each later line is parsed as a key/value pair; e.g. a
        // three-line text gives a URL and at most two fields.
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
                // An entry is dropped when its trimmed name is blank or when its value is null or
                // fails FieldSpec parsing; such parse errors are swallowed.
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
            Log.i("TaskGetWebFilter", "Call " + url);
            JsonObject fieldMap = new JsonObject();
            for (Map.Entry<String, FieldSpec> e : fields.entrySet()) {
                // Only each field spec's name is sent, keyed by the trimmed line name.
                fieldMap.putString(e.getKey(), e.getValue().name);
            }
            TableBridge adapter = ActivityLauncher.jsonAdapter;
            // No cell object is passed, unlike the cell request.
            JsonObject jsonRequest = adapter.buildRequestParams(tokenA, tokenB, url, fieldMap, null, propsA, propsB);

            String uuid = ActivityLauncher.jsonAdapter.newRandomToken();
            // Built through the four-argument constructor, so WebTask shows its progress toast.
            GetWebFilterTask task = new GetWebFilterTask(owner, uuid, cellPath, url, jsonRequest.toString());
            SyncService.INSTANCE.downloadQueue.enqueue(task);
        } catch (GsonException e) {
            AppLogger.logError(e, "TaskGetWebFilter");
        }
    }

    @Override
    public String getTaskName() {
        // This overrides the reported name only; the TaskKey built in the WebTask constructor
        // still uses the table task's name.
        return "TaskGetWebFilter";
    }
}
