/*
 * Settings row whose type code is chosen by the caller and whose title is a host string resource;
 * tapping opens the wallpaper dialog with a listener that overrides nothing.
 */
package app.updater.settings.items;

import app.sync2.SyncService;
import app.wallpaper.WallpaperManager;

import com.lorvalix.view.updater.settings.SettingItemDetail;

public class PickerItem extends SettingItem {
	public SettingItemDetail host;

	public PickerItem(SettingItemDetail host, int type, long itemId, int resId) {
		super(type, itemId, host.getString(resId));
		this.host = host;
	}

	@Override
	public void onClick() {
		WallpaperManager wallpaperManager = SyncService.INSTANCE.wallpaperManager;
		wallpaperManager.showDialog(host, new WallpaperManager.WallpaperPickerListener() {
		});
	}
}
