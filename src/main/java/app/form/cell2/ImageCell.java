/*
 * An image field whose click either previews the current image or starts choosing a new one. A
 * "Wall paper" label launches a request directly. Other labels show a list whose choices
 * ImageChoiceListener handles. refresh() also reloads any preview dialog made earlier.
 */
package app.form.cell2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import app.contact.activity.ActionBarActivityBase;
import app.dialog.ImagePreviewDialog;
import app.ui.cell.CellPathBundles;
import app.form.field.StringArrayField;
import app.form.state.ValueSlot;
import app.sync2.SyncService;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;

/**
 * Image field.
 */
public class ImageCell extends SelectableCell
{
	/**
	 * The last preview shown. It is kept after dismissal, so refresh() still reloads it.
	 */
	public ImagePreviewDialog previewDialog;

	public ImageCell(ActionBarActivityBase context, ValueSlot cell)
	{
		super(context, cell, false);
	}

	/**
	 * Open image chooser.
	 */
	public void openImageChooser()
	{
		boolean isWallPaper = cell.definition.getLabel().equals("Wall paper");
		if (isWallPaper) {
			// The cell path is put on the current intent and also passed to the request, each as
			// its own bundle.
			Intent currentIntent = activity.getIntent();
			Bundle data = CellPathBundles.toBundle(cell.getOptions());
			currentIntent.putExtra("CellPath", data);
			Object[] array = new Object[2];
			array[0] = null;
			array[1] = CellPathBundles.toBundle(cell.getOptions());
			ActivityLauncher.launchForRequest(activity, 1034, array);
		}
		else {
			Resources resources = SyncService.getResources();
			String[] itemNames = resources.getStringArray(R.array.str_arr_select_image_items_without_photo);
			AlertDialog.Builder alertDialogBuider = new AlertDialog.Builder(activity);
			ImageChoiceListener listener = new ImageChoiceListener(this);
			alertDialogBuider.setItems(itemNames, listener);
			alertDialogBuider.show();
		}
	}

	@Override
	public void onClick(View view)
	{
		Activity context = (Activity)activity;
		AndroidUtils.hideKeyboard(context);

		// With a model, a preview opens. Its clear and replace buttons are passed only when
		// isEditable() returns false; otherwise both are null.
		if (cell.model != null) {
			StringArrayField definition = (StringArrayField)cell.definition;
			previewDialog = new ImagePreviewDialog(activity, definition.getLabel(),
				definition.getLocalValue(cell.model),
				cell.isEditable() ? null : new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Clearing sets a null value, commits it, then closes the preview.
						ImageCell.this.setValue(null);
						cell.commit();
						previewDialog.dismiss();
					}
				},
				cell.isEditable() ? null : new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						openImageChooser();
						previewDialog.dismiss();
					}
				});
			previewDialog.show();
		}
		else {
			// With no image, the chooser opens only when isEditable() returns false.
			if (!cell.isEditable()) {
				openImageChooser();
			}
		}
	}

	@Override
	public void refresh()
	{
		refreshText();
		if (previewDialog != null) {
			previewDialog.reloadImage();
		}
	}
}
