/*
 * Settings row, type 32, that shows the app name under the terms title; tapping opens the terms
 * and privacy screen from any ActionBarActivityBase host.
 */
package app.updater.settings.items;

import app.ui.util.ActivityLauncher;
import app.sync2.SyncService;
import app.contact.activity.ActionBarActivityBase;

import com.lorvalix.R;

public class TermsItem extends SettingItem {
	public ActionBarActivityBase host;

	public TermsItem(ActionBarActivityBase host, long itemId) {
		super(32, itemId,
				SyncService.getResources().getString(R.string.str_terms_and_privacy_policy),
				SyncService.getResources().getString(R.string.app_name));
		this.host = host;
	}

	@Override
	public void onClick() {
		ActivityLauncher.openTermsAndPrivacy(host);
	}
}
