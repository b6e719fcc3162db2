/*
 * Settings row, type 32, that shows a fixed version string and counts taps toward a debug-report
 * switch, rebuilding the settings rows when the switch flips.
 */
package app.updater.settings.items;

import app.ui.util.ActivityLauncher;
import app.sync2.SyncService;

import com.lorvalix.R;
import com.lorvalix.view.updater.settings.SettingItemDetail;

public class VersionItem extends SettingItem {
	public int tapCount = 0;
	public SettingItemDetail.SettingItemAdapter detail;

	public VersionItem(long itemId, SettingItemDetail.SettingItemAdapter detail) {
		super(32, itemId,
				SyncService.getResources().getString(R.string.str_version),
				"release, 526, 2019.11.13");
		this.detail = detail;
	}

	@Override
	public void onClick() {
		tapCount++;
		// Every tenth tap toggles debug reporting
		if (tapCount > 9) {
			ActivityLauncher.getPrefStore().putBoolean2("PrefEnableDebugReport",
					!ActivityLauncher.getPrefStore().isDebugReportEnabled());

			detail.buildItems();
			detail.refresh();
			// Resetting to 0 means the next flip needs ten more taps; the count lives only in this
			// object, not in preferences.
			tapCount = 0;
		}
	}
}
