/*
 * Opens an image preview when an image cell is tapped, using the cell's text as the message and
 * its fileName as the image source. The dialog is kept on the adapter's dialog field. The cast
 * assumes the adapter sets this listener only on cells whose type name is "image".
 */
package app.browser.votes;

import android.view.View;

import app.contact.activity.ActionBarActivityBase;
import app.dialog.ImagePreviewDialog;
import app.table.cell.ImageCellValue;
import app.table.cell.TableCellValue;

public class ValueClickListener implements View.OnClickListener
{
	public final VotesTableAdapter adapter;
	public final TableCellValue cell;

	public ValueClickListener(VotesTableAdapter adapter, TableCellValue value)
	{
		this.cell = value;
		this.adapter = adapter;
	}

	@Override
	public void onClick(View v) {
		ImageCellValue cell = (ImageCellValue)this.cell;
		String url = cell.fileName;

		String infoMessage = cell.toString();
		adapter.dialog = new ImagePreviewDialog(
				(ActionBarActivityBase) adapter.fragment.getActivity(),
				infoMessage,
				url,
				null, null);
		adapter.dialog.show();
	}

}
