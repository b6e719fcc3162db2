/*
 * Handles the image list choice for an ImageCell by launching a request built from the cell's
 * options.
 */
package app.form.cell2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import app.ui.cell.CellPathBundles;
import app.ui.util.ActivityLauncher;

public class ImageChoiceListener implements DialogInterface.OnClickListener
{
	public final ImageCell owner;

	public ImageChoiceListener(ImageCell owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Choice 0 also stores the cell path on the current intent before launching. Other indices
		// than 0 and 1 do nothing.
		if (which == 0) {

			Intent currentIntent = owner.activity.getIntent();
			Bundle data = CellPathBundles.toBundle(owner.cell.getOptions());
			currentIntent.putExtra("CellPath", data);

			int requestCode = 1070;
			Bundle options = CellPathBundles.toBundle(owner.cell.getOptions());
			ActivityLauncher.launchForRequest(owner.activity, requestCode, options, null);
		}
		else if (which == 1) {

			// Choice 1 passes an array whose first slot is null and whose second is the options
			// bundle.
			int requestCode = 1064;
			Object[] args = new Object[2];
			args[0] = null;
			args[1] = CellPathBundles.toBundle(owner.cell.getOptions());
			ActivityLauncher.launchForRequest(owner.activity, requestCode, args);
		}
	}
}
