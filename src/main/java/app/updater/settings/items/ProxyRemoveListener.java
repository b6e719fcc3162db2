/*
 * Remove-button handler that clears the proxy by storing an empty string under
 * "PrefEnterpriseProxy", rebuilds and refreshes the settings rows, and then cancels the dialog.
 */
package app.updater.settings.items;

import android.content.DialogInterface;

import app.ui.util.ActivityLauncher;

import com.lorvalix.view.updater.settings.SettingItemDetail;

public class ProxyRemoveListener implements DialogInterface.OnClickListener {

	public final ProxyItem owner;

	public ProxyRemoveListener(ProxyItem owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		ActivityLauncher.getPrefStore().putString2("PrefEnterpriseProxy", "");
		SettingItemDetail.SettingItemAdapter adapter = owner.host.adapter;
		// The rows are rebuilt before the refresh, so the refresh draws the list made from the new
		// value.
		adapter.buildItems();
		adapter.refresh();
		dialog.cancel();
	}
}
