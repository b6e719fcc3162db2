/*
 * Builds a settings row for one roster filter, titled by its code and showing the filter's entry
 * count. A click opens UpdaterSettingsRoster for that code.
 */
package app.updater.settings.items;

import android.content.Intent;

import com.lorvalix.R;

import app.db.roster.RosterFilter;
import app.ui.util.ActivityLauncher;

import com.lorvalix.view.updater.settings.SettingItemDetail;
import com.lorvalix.view.updater.settings.UpdaterSettingsRoster;

/**
 * A list of people the user keeps out: 61 the blocked contacts, 62 those who do not see the user
 * online. It shows how many there are and opens the list.
 */
public class PrivacyOptionItem extends SettingItem {
	public SettingItemDetail host;
	public final byte rosterCode;

	public PrivacyOptionItem(SettingItemDetail host, long itemId, byte rosterCode) {
		// Any code other than 61 gets the online-hiding title. The count is read once here, so the
		// row keeps showing the size it had when it was built.
		super(32, itemId, host.getString(rosterCode == 61 ? R.string.str_blocked_contacts : R.string.str_block_online),
				String.valueOf(((RosterFilter) ActivityLauncher.getPollTheme(rosterCode)).size()));
		this.host = host;
		this.rosterCode = rosterCode;
	}

	@Override
	public void onClick() {
		Intent intent = new Intent(host, UpdaterSettingsRoster.class);
		// The roster screen reads this code back to choose which list to show.
		intent.putExtra("RosterCode", rosterCode);
		// The list is titled as its row.
		intent.putExtra("Title", title);
		host.startActivity(intent);
	}
}
