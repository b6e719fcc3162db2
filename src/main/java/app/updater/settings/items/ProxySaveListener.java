/*
 * OK-button handler that stores the field's text under "PrefEnterpriseProxy" exactly as typed,
 * then rebuilds and refreshes the settings rows.
 */
package app.updater.settings.items;

import android.content.DialogInterface;
import android.widget.EditText;

import app.ui.util.ActivityLauncher;

import com.lorvalix.view.updater.settings.SettingItemDetail;

public class ProxySaveListener implements DialogInterface.OnClickListener {

	public final ProxyItem owner;
	public final EditText input;

	public ProxySaveListener(ProxyItem owner, EditText input) {
		this.owner = owner;
		this.input = input;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The text is neither trimmed nor checked; an empty field stores the same empty value that
		// the remove button writes.
		String p = input.getText().toString();

		ActivityLauncher.getPrefStore().putString2("PrefEnterpriseProxy", p);

		SettingItemDetail.SettingItemAdapter adapter = owner.host.adapter;
		adapter.buildItems();
		adapter.refresh();
	}
}
