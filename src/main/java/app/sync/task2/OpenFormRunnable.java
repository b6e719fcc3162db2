/*
 * Opens the category selector for a GetWebFilterTask, but only while the task's owner form is
 * available. It passes the task's cell path, a fresh token and the product serialized as JSON. If
 * opening throws, a toast is shown instead.
 */
package app.sync.task2;

import app.menu.Product;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.cell.CellPathBundles;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.selector.form.SelectorForm;

public class OpenFormRunnable implements Runnable
{

	public final GetWebFilterTask task;
	public final Product formData;

	public OpenFormRunnable(GetWebFilterTask task, Product formData)
	{
		this.task = task;
		this.formData = formData;
	}

	@Override
	public void run()
	{
		SelectorForm form = (SelectorForm) task.ownerRef.get();
		if(form != null){
			try{
				Token pollId = Token.newTokenB();
				ActivityLauncher.openCategorySelector(form, CellPathBundles.toBundle(task.cellPath), pollId, formData.toJsonString());
			}
			catch(Exception e){
				AndroidUtils.showToast(R.string.str_nothing_to_see);
			}
		}
	}
}
