/*
 * Settings row, type 32, warning that the number must be able to receive SMS; tapping shows a
 * string dialog and, on confirmation, opens the change-phone screen from the host with the flag
 * set to true.
 */
package app.updater.settings.items;

import android.content.DialogInterface;

import app.ui.util.ActivityLauncher;
import app.sync2.SyncService;

import com.lorvalix.R;
import com.lorvalix.view.updater.settings.SettingItemDetail;

public class PhoneNumberItem extends SettingItem {
	public SettingItemDetail host;

	public PhoneNumberItem(SettingItemDetail host, long itemId) {
		super(32, itemId,
				SyncService.getResources().getString(R.string.str_change_phone_number),
				SyncService.getResources()
						.getString(R.string.str_warn_phone_number_can_receive_sms));
		this.host = host;
	}

	@Override
	public void onClick() {
		ActivityLauncher
				.showStringDialog(host, R.string.str_change_phone_number,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ActivityLauncher.openChangePhone(host, true);
							}
						});
	}
}
