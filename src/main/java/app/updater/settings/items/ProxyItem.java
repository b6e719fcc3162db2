/*
 * Settings row that shows the enterprise proxy address as its subtitle. Tapping opens an alert
 * whose text field is prefilled with the address, with buttons wired to ProxySaveListener,
 * ProxyCancelListener and, when an address exists, ProxyRemoveListener. Those listeners write the
 * preference and rebuild the adapter's rows rather than changing this item.
 */
package app.updater.settings.items;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.widget.EditText;

import app.util.TextUtils2;
import app.sync2.SyncService;

import com.lorvalix.R;
import com.lorvalix.view.updater.settings.SettingItemDetail;

public class ProxyItem extends SettingItem {
	public SettingItemDetail host;
	public String proxyAddress;

	public ProxyItem(SettingItemDetail host, String proxyAddress, long itemId) {
		super(32, itemId,
				SyncService.getResources().getString(R.string.str_enterprise_proxy),
				proxyAddress);
		this.host = host;
		this.proxyAddress = proxyAddress;
	}

	@Override
	public void onClick() {

		final Resources r = host.getResources();
		AlertDialog.Builder alert = new AlertDialog.Builder(host);
		alert.setTitle(r.getString(R.string.str_enterprise_proxy));

		final EditText input = new EditText(host);
		input.setHint("Enter proxy");
		input.setText(proxyAddress);
		input.setInputType(160);
		alert.setView(input);

		alert.setPositiveButton(r.getString(R.string.btn_ok), new ProxySaveListener(this, input));
		alert.setNegativeButton(r.getString(R.string.btn_cancel), new ProxyCancelListener(this));

		// A null or empty address gets no remove button.
		if (!TextUtils2.isNullOrEmpty(proxyAddress)) {
			alert.setNeutralButton(r.getString(R.string.btn_remove), new ProxyRemoveListener(this));
		}

		alert.show();
	}
}
