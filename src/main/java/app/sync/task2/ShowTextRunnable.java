/*
 * Opens the web option selector from the owner form of a GetWebFilterTask, with the task's cell
 * path. The JSON text is passed as a string, or null when no text was given. Nothing happens when
 * the form is not available.
 */
package app.sync.task2;

import app.serialization.JsonObject;
import app.ui.cell.CellPathBundles;
import app.ui.util.ActivityLauncher;

import com.lorvalix.view.selector.form.SelectorForm;

public class ShowTextRunnable implements Runnable
{
	public final GetWebFilterTask task;
	public final JsonObject text;

	public ShowTextRunnable(GetWebFilterTask task, JsonObject text)
	{
		this.task = task;
		this.text = text;
	}

	@Override
	public void run()
	{
		SelectorForm form = (SelectorForm) task.ownerRef.get();
		if(form != null){
			ActivityLauncher.openWebOptionSelector(form, text != null? text.toString() : null, null, CellPathBundles.toBundle(task.cellPath),
					1068, 0, true);
		}
	}
}
