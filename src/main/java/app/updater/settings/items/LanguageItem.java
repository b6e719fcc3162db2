package app.updater.settings.items;

import app.locale.LocaleManager;

import com.lorvalix.R;
import com.lorvalix.view.updater.settings.SettingItemDetail;

/**
 * Language row; a null language is shown as "English".
 */
public class LanguageItem extends SettingItem {
	public SettingItemDetail host;
	// The language last picked, by its own name.
	public String languageName;

	public LanguageItem(SettingItemDetail host, long itemId, String language) {
		super(30, itemId,
				host.getResources().getString(R.string.str_app_language),
				language == null ? "English" : language);
		this.host = host;
	}

	@Override
	public void onClick() {
		// Creates the shared LocaleManager on first use if no instance exists yet.
		if (LocaleManager.instance == null) {
			LocaleManager.instance = new LocaleManager();
		}
		LocaleManager.instance
				.showLanguageDialog(host, new LanguageItemCallback(this));
	}

	/**
	 * Lets the locale manager hand the picked language back to this row and close its page.
	 */
	public static class LanguageItemCallback implements LocaleManager.LanguageSelectionCallback {
		public final LanguageItem owner;

		public LanguageItemCallback(LanguageItem owner) {
			this.owner = owner;
		}
	}
}
