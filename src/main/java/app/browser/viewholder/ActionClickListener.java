/*
 * Click listener that opens the name editor for its stored action name from its stored host
 * activity when onClicked is called. The CreatorHeaderHolder passed to the constructor is not
 * kept.
 */
package app.browser.viewholder;

import android.view.View;

import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.ThrottledClickListener;
import app.ui.util.ActivityLauncher;

public class ActionClickListener extends ThrottledClickListener {
	public final ActionBarActivityBase fragment;
	public final String actionName;

	public ActionClickListener(CreatorHeaderHolder creatorHeaderHolder, ActionBarActivityBase hostFragment, String actionName) {
		super();
		this.fragment = hostFragment;
		this.actionName = actionName;
	}

	@Override
	public void onClicked(View view) {
		ActivityLauncher.launchNameEditor(fragment, actionName);
	}
}
