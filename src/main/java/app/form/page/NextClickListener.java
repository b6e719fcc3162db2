/*
 * Moves the form forward one page when the next button is clicked. It hides the keyboard, raises
 * the shared navigator's current index and asks the owning SelectorFormBridge to reset the page.
 */
package app.form.page;

import android.app.Activity;
import android.view.View;

import app.form.state.FormController;
import app.form.state.FormNavigator;
import app.ui.AndroidUtils;

/**
 * Called when user presses the button to go to next page. 
 */
public class NextClickListener implements View.OnClickListener {

	public final PageNavigator navigator;

	public NextClickListener(PageNavigator navigator) {
		this.navigator = navigator;
	}

	@Override
	public void onClick(View v) {
		AndroidUtils.hideKeyboard((Activity) navigator.host.form);
		FormNavigator formNavigator = navigator.model.navigator;
		// Because of the hasNext guard, the index never passes the last page, and a click on the
		// last page does nothing.
		if (formNavigator.hasNext()) {
			formNavigator.currentIndex++;
			FormController.Owner callback = formNavigator.owner.owner;
			if (callback != null) {
				((SelectorFormBridge) callback).resetPage();
			}
		}
	}
}
