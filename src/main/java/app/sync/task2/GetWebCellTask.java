/*
 * Requests the option list for one form cell from a web service and then opens the web option
 * selector for that cell. fetchCells builds the request from the column's field document and the
 * cell's section and cell names, then queues a task on the sync download queue. WebTask.doWork
 * later posts the request and calls onResult or onFailed. Each of these posts a Runnable that
 * reaches the owning activity through a weak reference, so nothing opens once that activity is
 * gone.
 */
package app.sync.task2;

import app.contact.activity.ActionBarActivityBase;
import app.form.field.FieldDescriptor;
import app.form.state.CellPath;
import app.query.ops.RunScriptAction;
import app.serialization.JsonObject;
import app.sync.model.TableBridge;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.ui.cell.CellPathBundles;
import app.ui.util.ActivityLauncher;
import app.util.TextUtils2;

import com.lorvalix.view.selector.form.SelectorForm;
import com.weltatix.gson.GsonException;

import java.lang.ref.WeakReference;

/**
 * Asynchrone Web-Dienstanfrage für die Optionen einer einzelnen Zelle.
 */
public class GetWebCellTask extends WebTask {

    /**
     * Declared here as well as in WebTask, so it hides the inherited field of the same name; both
     * are set to the same owner.
     */
    public final WeakReference<ActionBarActivityBase> ownerRef;
    public final CellPath cellPath;
    public final Token[] tokens;

    public GetWebCellTask(ActionBarActivityBase owner, String uuid, CellPath cellPath, String url, String payload, Token[] tokens) {
        super(owner, uuid, url, payload);
        this.cellPath = cellPath;
        this.ownerRef = new WeakReference<ActionBarActivityBase>(owner);
        this.tokens = tokens;
    }

    /**
     * Erfolgreich
     */
    @Override
    public void onResult(final JsonObject result) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // The owner must be a SelectorForm; a collected activity yields null and the
                // selector is not opened.
                SelectorForm owner = (SelectorForm) GetWebCellTask.this.ownerRef.get();
                if (owner != null) {
                    // A missing result gives a null option group, the same value onFailed passes,
                    // so the selector opens either way.
                    String optionGroup = result != null ? result.toString(): null;
                    ActivityLauncher.openWebOptionSelector(owner, optionGroup, tokens, CellPathBundles.toBundle(cellPath), 1068, 0, true);
                }
            }
        };
        // Posting moves the launch to the main thread, since doWork calls this from the task
        // worker.
        AndroidUtils.mainHandler.post(r);
    }

    @Override
    public void onFailed() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                SelectorForm owner = (SelectorForm) GetWebCellTask.this.ownerRef.get();
                if (owner != null) {
                    // With no option group, the user still reaches the selector after a failed
                    // request.
                    ActivityLauncher.openWebOptionSelector(owner, null, tokens, CellPathBundles.toBundle(cellPath), 1068, 0, true);
                }
            }
        };
        AndroidUtils.mainHandler.post(r);
    }

    /**
     * Lade die Optionen für eine Zelle im Hintergrund
     */
    public static void fetchCells(ActionBarActivityBase owner, Token bridgeToken, Token bridgeType, CellPath cellPath, FieldDescriptor column, Token[] tokens, JsonObject propsA, JsonObject propsB) {
        // The column's name serves as the service URL; a null or empty name ends the call without
        // queuing anything or telling the user.
        String url = column.name;
        if (TextUtils2.isNullOrEmpty(url)) {
            return;
        }

        try {
            JsonObject fields = RunScriptAction.toDocument(column);
            JsonObject cell = new JsonObject();
            cell.putString("section", cellPath.formName);
            cell.putString("cell", cellPath.cellName);

            TableBridge adapter = ActivityLauncher.jsonAdapter;
            JsonObject jsonRequest = adapter.buildRequestParams(bridgeToken, bridgeType, url, fields, cell, propsA, propsB);

            String uuid = ActivityLauncher.jsonAdapter.newRandomToken();
            GetWebCellTask task = new GetWebCellTask(owner, uuid, cellPath, url, jsonRequest.toString(), tokens);
            // Only queues the task; the HTTP post happens later in WebTask.doWork.
            SyncService.INSTANCE.downloadQueue.enqueue(task);
        } catch (GsonException e) {
            // A serialization error is logged under the options task's tag, and no task is queued.
            AppLogger.logError(e, "TaskGetWebOptions");
        }
    }

}
