/*
 * Handles the back button: hides the soft keyboard on the selector activity, then runs the
 * selector's own back-press handling.
 */
package selector.search.form;

import android.app.Activity;
import android.view.View;

import app.ui.AndroidUtils;

public class BackClickListener implements View.OnClickListener{
	public final SearchFormController formController;

	public BackClickListener(SearchFormController formController) {
		this.formController = formController;
	}

	@Override
	public void onClick(View view) {
		// The cast requires the selector to be an Activity.
		AndroidUtils.hideKeyboard((Activity) formController.selector);
		formController.selector.onBackPressed();
	}
}
