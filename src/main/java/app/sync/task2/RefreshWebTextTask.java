/*
 * Builds and queues a web request that refreshes text for a form item, then broadcasts the
 * returned payload for validation. refreshWebText renders the item's link from the template flags;
 * the first line is the url and later lines are key-value pairs turned into field specs whose
 * names become request parameters. onResult forwards the payload as a string, or null when there
 * is none.
 */
package app.sync.task2;

import app.contact.activity.ActionBarActivityBase;
import app.form.field.FieldSpec;
import app.form.logic.Template;
import app.selector.form.FormItem;
import app.serialization.JsonObject;
import app.sync2.SyncService;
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

public class RefreshWebTextTask extends WebTask {

    public RefreshWebTextTask(ActionBarActivityBase activity, String id, String url, String extra) {
        super(activity, id, url, extra);
    }

    public static void refreshWebText(ActionBarActivityBase activity, Token token, Token poll, String preview, JsonObject relatedTuple, JsonObject anchorTuple, FormItem item) {
        String rendered = ActivityLauncher.appendLink(((Template)item.source).getFlags(), token, preview);
        // A rendered value of three lines gives the url from the first line and two lines passed
        // to parseKeyValues.
        String[] tokens = TextUtils2.tokenize(rendered, "\n");
        String url = tokens[0];
        Map<String, FieldSpec> keyPattern;
        if (tokens.length <= 1) {
            keyPattern = Collections.emptyMap();
        } else {
            String[] remaining = new String[tokens.length - 1];
            System.arraycopy(tokens, 1, remaining, 0, remaining.length);
            Map<String, String> keys = TextUtils2.parseKeyValues(remaining);
            // Insertion order is kept, so parameters follow the order of the lines.
            keyPattern = new LinkedHashMap<>(keys.size());
            for (Map.Entry<String, String> entry : keys.entrySet()) {
                String key = entry.getKey().trim();
                String value = entry.getValue();
                FieldSpec field = null;
                if (value != null)
                    try {
                        field = new FieldSpec(value);
                    } catch (Exception ex) {
                    }
                if (key.length() > 0 && field != null) keyPattern.put(key, field);
            }
        }
        // The url is checked only after parsing, so an empty url shows "nothing to see" and
        // returns without any request.
        if (TextUtils2.isNullOrEmpty(url)) {
            AndroidUtils.showToastResource(R.string.str_nothing_to_see);
            return;
        }
        try {
            JsonObject params = new JsonObject();
            for (Map.Entry<String, FieldSpec> anchorSpec : keyPattern.entrySet())
                params.put(anchorSpec.getKey(), anchorSpec.getValue().name);
            JsonObject requestParams = ActivityLauncher.jsonLogger.buildRequestParams(token, poll, url, params, null, relatedTuple, anchorTuple);
            String requestId = ActivityLauncher.jsonLogger.newRandomToken();
            // The random token becomes the task id, passed with the url and the serialized
            // parameters.
            SyncService.INSTANCE.downloadQueue.enqueue(new RefreshWebTextTask(activity, requestId, url, requestParams.toString()));
        } catch (GsonException e) {
            AppLogger.logError(e, "TaskGetWebRefresh");
        }
    }

    @Override
    public void onResult(JsonObject payload) {
        SyncService.INSTANCE.loadTracker.broadcastWebValidate(payload != null ? payload.toString() : null);
    }
}
