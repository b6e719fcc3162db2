/*
 * Applies the sort dialog's choice. It maps the spinner position and the radio button to a sort
 * mode, then sorts the activity's option list in place with ItemComparator. It then reloads the
 * adapter from that list, stores the mode in sortOrder and closes the dialog.
 */
package app.selector.weboption.list;

import android.app.AlertDialog;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.lorvalix.view.selector.weboption.SelectorWebOption;

import java.util.Collections;

public class SortConfirmClickListener implements View.OnClickListener {
	public final SelectorWebOption option;
	public final Spinner spinner;
	public final RadioButton modeRadio;
	public final AlertDialog dialog;

	public SortConfirmClickListener(SelectorWebOption option, Spinner spinner, RadioButton modeRadio, AlertDialog dialog) {
		this.option = option;
		this.spinner = spinner;
		this.modeRadio = modeRadio;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {

		// Get the sort mode
		int sortMode;
		// Position 0 selects the title and any other position selects the description. An
		// unchecked modeRadio reverses the order, so position 1 with it unchecked gives mode 3.
		int selectedSortOption = spinner.getSelectedItemPosition();
		if (selectedSortOption == 0) {
			sortMode = modeRadio.isChecked() ? 0 : 1;
		} else if (modeRadio.isChecked()) {
			sortMode = 2;
		} else {
			sortMode = 3;
		}

		// Sort the data
		Collections.sort(option.optionData.choices, new ItemComparator(option, sortMode));
		// Reloading is required because ItemSet fixes the order of its key map when it is built,
		// so sorting the list alone would leave the rows unchanged.
		option.listAdapter.loadItems(option.optionData.choices);
		option.listAdapter.refreshOnIdle();

		// Remember the sort mode and dismiss the dialog
		option.sortOrder = sortMode;
		dialog.dismiss();
	}
}
