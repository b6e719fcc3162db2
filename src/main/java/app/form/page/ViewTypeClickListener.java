package app.form.page;

import android.app.Activity;
import android.view.View;

import app.form.state.FormController;
import app.form.state.RowGroup;
import app.ui.AndroidUtils;

/**
 * Listens to clicks on the 'view type' button in the form, which toggles the
 * current page between 'list' view and 'grid' view.
 */
public class ViewTypeClickListener implements View.OnClickListener {

	public final PageNavigator navigator;

	public ViewTypeClickListener(PageNavigator navigator) {
		this.navigator = navigator;
	}

	@Override
	public void onClick(View v) {
		AndroidUtils.hideKeyboard((Activity) navigator.host.form);

		RowGroup group = navigator.model.getCurrentForm();
		// Flips collapsed on the current form; the page view and navigator must be refreshed
		// afterwards or the icon and layout keep the old mode.
		group.setCollapsed(!navigator.model.getCurrentForm().collapsed);
		FormController.Owner callback = group.owner.owner;
		if (callback != null) {
			SelectorFormFragment pager = ((SelectorFormBridge) callback).fragment;
			// Only the page under the pager's current item is reloaded; other cached pages keep
			// their previous layout.
			pager.pages.get(pager.pager.getCurrentItem()).rebuild();
			pager.controls.refresh();
		}
	}
}
