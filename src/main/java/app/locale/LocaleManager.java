/*
 * Lets the user pick the app language from a fixed enum and applies the stored language to the
 * application's resources. showLanguageDialog preselects the stored code. On a choice it saves the
 * new code, calls applyLocale, updates the callback owner's language name, finishes its host and
 * broadcasts "RefreshLocale". applyLocale sets the default locale, the configuration locale and
 * the layout direction, then reloads shared labels and, when given an activity, passes it the new
 * configuration.
 */
package app.locale;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;

import app.contact.activity.ActionBarActivityBase;
import c.h.f.b.q0.picker.PickerDialog;
import app.sync2.SyncService;
import app.ui.util.ActivityLauncher;
import app.updater.settings.items.LanguageItem;

import com.lorvalix.R;

import java.util.Locale;

public class LocaleManager {
	public static LocaleManager instance = null;
	
	/**
	 * Created on the first call and reused after that.
	 */
	public static LocaleManager getInstance() {
		if (instance == null) {
			instance = new LocaleManager();
		}
		return instance;
	}
	
	public void showLanguageDialog(Activity activity, LanguageSelectionCallback callback) {

		String selectedLanguageCode = ActivityLauncher.getPrefStore().getAppLanguage();
		// If no language code matches, the loop ends with defaultIndex equal to the number of
		// languages, which is 3 for the three entries.
		int defaultIndex = 0;
		for (Language language : Language.values()) {
			if (language.code.equals(selectedLanguageCode)) {
				break;
			}
			defaultIndex++;
		}
		
		// The dialog labels are the enum constant names, given in the same order as values(), so a
		// choice index maps straight back to a Language.
		String[] foreignLanguages = new String[Language.values().length];
		
		for (int i = 0; i < Language.values().length; i++) {
			foreignLanguages[i] = Language.values()[i].toString();
		}
		
		ActionBarActivityBase dummyLauncher = (ActionBarActivityBase) activity;
		final String title = activity.getString(R.string.str_app_language);
		ActivityLauncher.showChoiceDialog(dummyLauncher, title, foreignLanguages, defaultIndex, false, new PickerDialog.OnSelectListener() {
			@Override
			public void onSelect(int choice) {
				// Any choice below the number of languages indexes the array directly; a value
				// equal to or above it falls back to the first language.
				final Language sLanguage = Language.values().length > choice ? Language.values()[choice] : Language.values()[0];
				final String languageCode = sLanguage.code;
				final String languageName = sLanguage.toString();
				// The code is saved before applyLocale runs, because applyLocale takes no language
				// argument and reads getAppLanguage instead.
				ActivityLauncher.getPrefStore().putString2("PrefAppLanguage", languageCode);
				applyLocale(activity);
				((LanguageItem.LanguageItemCallback) callback).owner.languageName = (languageName);
				((LanguageItem.LanguageItemCallback) callback).owner.host.finish();
				SyncService.INSTANCE.loadTracker.sendBroadcast(new Intent("RefreshLocale"));
			}
		}, null);
	}
	
	/**
	 * Applies the stored language without passing the new configuration to any activity.
	 */
	public void applyCurrentLocale() {
		applyLocale(null);
	}
	
	public void applyLocale(Activity activity) {
		Context context = SyncService.INSTANCE.context.getApplicationContext();
		String locale = ActivityLauncher.getPrefStore().getAppLanguage();
		Configuration configuration = context.getResources().getConfiguration();
		// With no stored language the configuration locale is left as it is, but the layout
		// direction is still reset from the current default locale.
		if (locale != null) {
			Locale sLocale = new Locale(locale);
			Locale.setDefault(sLocale);
			configuration.locale = sLocale;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// The layout direction is only set from API 17 on, and it uses the three-letter ISO
			// code, for example "hin" for "hi".
			String language = Locale.getDefault().getISO3Language();
			configuration.setLayoutDirection(new Locale(language));
		}
		context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
		// The shared labels (form hints, "Today") are read again in the language now applied.
		ActivityLauncher.loadLabels(context);
		if (activity != null) {
			activity.onConfigurationChanged(configuration);
		}
	}
	
	/**
	 * Each constant name is the label shown in the dialog, and code is the value saved in
	 * preferences.
	 */
	public enum Language {
		English("en"),
		हिंदी("hi"),
		ગુજરાતી("gu");
		
		public String code;
		
		Language(String code) {
			this.code = code;
		}
	}
	
	/**
	 * An empty marker interface. showLanguageDialog casts it to LanguageItem.LanguageItemCallback,
	 * so any other implementation throws ClassCastException once a language is picked.
	 */
	public interface LanguageSelectionCallback {
	}
}
