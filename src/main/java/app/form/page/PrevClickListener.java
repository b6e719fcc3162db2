/*
 * Moves the form back one page when the previous button is clicked. It hides the keyboard, lowers
 * the shared navigator's current index and asks the owning SelectorFormBridge to reset the page.
 */
package app.form.page;

import android.app.Activity;
import android.view.View;

import app.form.state.FormController;
import app.form.state.FormNavigator;
import app.ui.AndroidUtils;

/**
 * Called when user presses the button to go to previous page. 
 */
public class PrevClickListener implements View.OnClickListener {

	public final PageNavigator navigator;

	public PrevClickListener(PageNavigator navigator) {
		this.navigator = navigator;
	}

	@Override
	public void onClick(View v) {
		AndroidUtils.hideKeyboard((Activity) navigator.host.form);
		FormNavigator formNavigator = navigator.model.navigator;
		// Because of the hasPrevious guard, the index never drops below the first page, and a
		// click on the first page does nothing.
		if (formNavigator.hasPrevious()) {
			formNavigator.currentIndex--;
			FormController.Owner callback = formNavigator.owner.owner;
			if (callback != null) {
				((SelectorFormBridge) callback).resetPage();
			}
		}
	}
}
