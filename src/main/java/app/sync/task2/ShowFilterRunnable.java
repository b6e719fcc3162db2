/*
 * Applies a web filter result for a GetWebFilterTask while its owner form is available. It
 * registers a table query under the task's uuid with the localized filter title, the given
 * parameters and the active enterprise token. It then broadcasts a dashboard refresh for the
 * form's activity and the task's cell path. Any exception only shows a toast.
 */
package app.sync.task2;

import app.serialization.JsonObject;
import app.sync.query.table.TableQueryFactory;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.cell.CellPathBundles;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.selector.form.SelectorForm;

public class ShowFilterRunnable implements Runnable
{

	public final GetWebFilterTask task;
	public final JsonObject filterParams;

	public ShowFilterRunnable(GetWebFilterTask task, JsonObject filterParams)
	{
		this.task = task;
		this.filterParams = filterParams;
	}

	@Override
	public void run()
	{
		SelectorForm form = (SelectorForm) task.ownerRef.get();
		if(form != null){
			try{
				Token pollId = ActivityLauncher.getPrefStore().getActiveEnterprise();
				String title = form.getResources().getString(R.string.str_filter);
				TableQueryFactory.register(task.uuid, title, filterParams, pollId,  null, null);
				SyncService.INSTANCE.loadTracker.broadcastDashboardRefresh(form.getActivityId(), null, false, 1078, true, CellPathBundles.toBundle(task.cellPath));
			}
			catch(Exception e){
				AndroidUtils.showToast(R.string.str_nothing_to_see);
			}
		}
	}
}
