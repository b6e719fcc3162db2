/*
 * Settings row, type 32, whose title comes from SyncService resources and which has no subtitle;
 * tapping opens DebugDashboardActivity from the host screen.
 */
package app.updater.settings.items;

import android.content.Intent;

import app.sync2.SyncService;

import com.lorvalix.R;
import com.lorvalix.view.debug.DebugDashboardActivity;
import com.lorvalix.view.updater.settings.SettingItemDetail;

public class DebugDashboardItem extends SettingItem {
	public SettingItemDetail host;

	public DebugDashboardItem(SettingItemDetail host, long itemId) {
		super(32, itemId,
				SyncService.getResources().getString(R.string.str_enterprise_debug_dashboard));
		this.host = host;
	}

	@Override
	public void onClick() {
		host.startActivity(new Intent(host, DebugDashboardActivity.class));
	}
}
