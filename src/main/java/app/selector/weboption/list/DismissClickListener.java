/*
 * Click handler that dismisses the alert dialog it was built with and does nothing else.
 */
package app.selector.weboption.list;

import android.app.AlertDialog;
import android.view.View;

import com.lorvalix.view.selector.weboption.SelectorWebOption;

public class DismissClickListener implements View.OnClickListener {
	public final AlertDialog dialog;

	public DismissClickListener(SelectorWebOption selectorWebOption, AlertDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		dialog.dismiss();
	}
}
