/*
 * Settings row built from string resource ids; tapping sends a debug report through SyncCentral
 * and shows a thank-you toast.
 */
package app.updater.settings.items;

import app.sync2.SyncCentral;
import app.ui.AndroidUtils;

import com.lorvalix.R;

public class DeveloperSettingsItem extends SettingItem {
	public DeveloperSettingsItem(long itemId) {
		super(32, itemId,
				R.string.str_developer_settings,
				R.string.str_warn_privacy);
	}

	@Override
	public void onClick() {
		SyncCentral.sendDebugReport();
		AndroidUtils.showToast(R.string.str_thanks);
	}
}
