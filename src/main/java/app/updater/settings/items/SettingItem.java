/*
 * Base settings row: an Item with a fixed id, an integer type code, a title and an optional
 * subtitle. Its onClick does nothing until a subclass overrides it, and every Item flag it reports
 * is false.
 */
package app.updater.settings.items;

import app.library.tree.Item;
import app.sync2.SyncService;

public class SettingItem implements Item {
	public final long itemId;
	public int type;
	public String title;
	public String subtitle;

	/**
	 * Title-only rows leave subtitle null.
	 */
	public SettingItem(int type, long itemId, String title) {
		this.type = type;
		this.itemId = itemId;
		this.title = title;
	}

	/**
	 * The resource ids are resolved through SyncService's resources when the row is built.
	 */
	public SettingItem(int type, long itemId, int title, int subtitle) {
		this.type = type;
		this.itemId = itemId;
		this.title = SyncService.getResources().getString(title);
		this.subtitle = SyncService.getResources().getString(subtitle);
	}

	public SettingItem(int type, long itemId, String title, String subtitle) {
		this.type = type;
		this.itemId = itemId;
		this.title = title;
		this.subtitle = subtitle;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void onClick() {
	}

	@Override
	public long getItemId() {
		return itemId;
	}

	@Override
	public boolean isHeader() {
		return false;
	}

	@Override
	public boolean isCurrent() {
		return false;
	}

	@Override
	public boolean isSearchable() {
		return false;
	}

	@Override
	public boolean isExpandable() {
		return false;
	}
}
