/*
 * Fetches enterprise plan JSON from v1/enterprisePlansGet2, stores it in preferences and asks the
 * enterprise central to parse it. Cached results are ignored, so only a live reply with a value is
 * applied.
 */
package app.sync.request;

import app.sync2.SyncService;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;
import contact.DataInput;

public class EnterprisePlansRequest extends Rpc.RpcBase implements Rpc.ReplayableRpc {


    public EnterprisePlansRequest(long id) {
        super(id, "v1/enterprisePlansGet2", "v1/enterprisePlansGet2");
    }

    @Override
    public void deliverResponse(CachedResult cachedResult) {
        if (!cachedResult.cached && cachedResult.value != null) {
            DataInput in = (DataInput) cachedResult.value;
            try {
                if (in.hasRemaining()) {
                    String plansJson = in.readString();
                    // The JSON is saved first and parsePlans runs afterwards. If parsing throws,
                    // the error is logged and the saved JSON stays in preferences.
                    ActivityLauncher.getPrefStore().putString2("PrefEntPlanJson", plansJson);
                    SyncService.INSTANCE.enterpriseCentral.parsePlans();
                }
            } catch (Exception e) {
                AppLogger.logError(e, "plan parse error");
            }
        }
    }
}
