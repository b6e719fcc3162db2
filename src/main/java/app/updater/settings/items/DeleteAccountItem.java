/*
 * Settings row, type 32, that asks for confirmation in a string dialog and sends a
 * DeleteAccountRequest on the confirming choice.
 */
package app.updater.settings.items;

import android.content.DialogInterface;

import app.ui.util.ActivityLauncher;
import app.sync2.SyncService;
import app.sync.request.DeleteAccountRequest;
import app.sync.request.RpcManager;

import com.lorvalix.R;
import com.lorvalix.view.updater.settings.SettingItemDetail;

public class DeleteAccountItem extends SettingItem {
	public SettingItemDetail host;

	public DeleteAccountItem(SettingItemDetail host, long itemId) {
		super(32, itemId,
				SyncService.getResources().getString(R.string.str_delete_account),
				SyncService.getResources().getString(R.string.str_warn_delete_account));
		this.host = host;
	}

	@Override
	public void onClick() {
		ActivityLauncher
				.showStringDialog(host, R.string.str_delete_account,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Each confirmation allocates a fresh RPC id, so repeated
								// confirmations send separate requests.
								long id = RpcManager.allocateId();
								DeleteAccountRequest deleteRequest = new DeleteAccountRequest(id);
								deleteRequest.send();
							}
						});
	}
}
