/*
 * Settings row, type 32, that clears stickers after confirmation. Tapping shows an alert: the
 * positive choice posts a "clearStickers" PostLoadTask on SyncService, and the negative one only
 * dismisses.
 */
package app.updater.settings.items;

import android.content.DialogInterface;
import android.content.res.Resources;

import app.ui.util.ActivityLauncher;
import app.sync2.PostLoadTask;
import app.sync2.SyncService;
import app.ui.AndroidUtils;

import com.lorvalix.R;
import com.lorvalix.view.updater.settings.SettingItemDetail;

public class ClearStickersItem extends SettingItem {
	public SettingItemDetail host;

	public ClearStickersItem(SettingItemDetail host, long itemId) {
		super(32, itemId,
				host.getResources().getString(R.string.str_clear_stickers),
				host.getResources().getString(R.string.str_warn_clear_stickers));
		this.host = host;
	}

	@Override
	public void onClick() {

		final Resources resources = host.getResources();
		String message = resources.getString(R.string.str_clear_stickers_ques);
		ActivityLauncher.showAlert(host, message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SyncService.postNormal("clearStickers", new PostLoadTask());
				// The toast appears right after the task is posted, without waiting for the task
				// to finish.
				AndroidUtils.makeCenteredToast(resources.getString(R.string.str_stickers_cleared));
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}, null);

	}
}
