/*
 * Settings row, type 31, backed by a boolean preference; tapping flips the stored value and
 * recomputes the subtitle from the on and off labels.
 */
package app.updater.settings.items;

import app.ui.util.ActivityLauncher;

import com.lorvalix.view.updater.settings.SettingItemDetail;

public class ToggleItem extends SettingItem {
	public SettingItemDetail host;
	public int onLabelRes;
	public int offLabelRes;
	public String prefKey;

	public static String resolveLabel(SettingItemDetail host,
			int onLabelRes,
			int offLabelRes,
			String prefKey) {

		// With no off label the subtitle is fixed: it is the on label, or null when both ids are
		// 0, as the short constructor passes.
		if (offLabelRes == 0) {
			return onLabelRes == 0 ? null : host.getString(onLabelRes);
		}

		// Otherwise the stored flag picks the label; for example, true gives onLabelRes.
		return host.getString(
				ActivityLauncher.getPrefStore().getBoolean2(prefKey) ? onLabelRes
						: offLabelRes);
	}

	public ToggleItem(SettingItemDetail host, long itemId, int titleRes, String prefKey) {
		this(host, itemId, titleRes, 0, 0, prefKey);
	}

	public ToggleItem(
			SettingItemDetail host,
			long itemId,
			int titleRes,
			int onLabelRes,
			int offLabelRes,
			String prefKey) {

		super(
				31,
				itemId,
				host.getString(titleRes),
				resolveLabel(host, onLabelRes, offLabelRes, prefKey));
		this.host = host;
		this.onLabelRes = onLabelRes;
		this.offLabelRes = offLabelRes;
		this.prefKey = prefKey;
	}

	@Override
	public void onClick() {
		ActivityLauncher.getPrefStore()
				.putBoolean2(prefKey, !ActivityLauncher.getPrefStore().getBoolean2(prefKey));
		this.subtitle = resolveLabel(host, onLabelRes, offLabelRes, prefKey);
		host.adapter.refresh();
	}

	/**
	 * Reads the preference on each call, so it reflects changes made outside this row.
	 */
	public boolean isOn() {
		return ActivityLauncher.getPrefStore().getBoolean2(prefKey);
	}
}
