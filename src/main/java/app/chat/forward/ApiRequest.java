/*
 * Base class for a server call tied to one endpoint string and a host screen held in callback.
 * markWorking shows progress only while the rpc manager reports this endpoint and tag as pending.
 * Subclasses fill the empty handle, handleResult and onRetry hooks to pass replies on to the
 * screen.
 */
package app.chat.forward;

import android.content.Intent;

import app.contact.activity.ActionBarActivityBase;
import app.util.StringUtils;
import app.sync.request.CachedResult;
import app.sync2.SyncService;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import com.lorvalix.R;
import contact.DataInput;

public class ApiRequest {

    /**
     * Host screen for results; it is not set by the constructor, so it must be assigned before
     * markWorking or any handler runs.
     */
    public ActionBarActivityBase callback;

    public final String endpoint;

    public ApiRequest(String from) {
        this.endpoint = from;
    }

    public void markWorking(String tag) {
        if (SyncService.INSTANCE.rpcManager.isPending(this.endpoint, tag)) {
            // The debug toast needs all three checks; the progress message needs only the pending
            // one.
            if (ActivityLauncher.getPrefStore().isDebugReportEnabled()) {
                if (SyncService.isLoading()) {
                    AndroidUtils.makeCenteredToast(StringUtils.newBuilder("Working : ").append(this.endpoint).toString());
                }
            }
            this.callback.showProgress(R.string.str_working, new Object[0]);
        }
    }

    public void onRetry() {
    }

    public void handleResult(Intent i, CachedResult rpcInput) {
    }

    public void handle(Intent i, DataInput in) {
    }
}
