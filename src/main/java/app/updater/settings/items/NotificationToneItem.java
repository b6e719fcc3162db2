/*
 * Settings row for a notification tone, stored as a URI under one of three preference keys. The
 * subtitle is the tone's title, read once at construction. Tapping opens the system ringtone
 * picker with the current tone preselected, and the picker's result returns to the host tagged
 * with a request code chosen from the key.
 */
package app.updater.settings.items;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import app.ui.util.ActivityLauncher;
import app.sync2.SyncService;

import com.lorvalix.R;
import com.lorvalix.view.updater.settings.SettingItemDetail;

public class NotificationToneItem extends SettingItem {
	/**
	 * Returns null when nothing is stored, and the none label when the stored URI equals the
	 * "PrefNotificationToneNone" marker. Otherwise it returns the ringtone's title, or null when
	 * RingtoneManager finds no ringtone.
	 */
	private static String resolveToneTitle(String prefKey) {
		String title = null;
		Uri currentNotificationUri = ActivityLauncher.getPrefStore().getUri(prefKey);
		Uri noneUri = Uri.parse("PrefNotificationToneNone");

		if (currentNotificationUri == null || currentNotificationUri.equals(noneUri)) {
			// Inside this branch the URI is either null, which leaves the title null, or the
			// marker.
			if (currentNotificationUri != null && currentNotificationUri.equals(noneUri)) {
				title = SyncService.getResources().getString(R.string.str_none);
			}
		} else {
			SyncService syncService = SyncService.INSTANCE;
			Context context = syncService.context;
			Ringtone ringtone = RingtoneManager.getRingtone(context, currentNotificationUri);
			if (ringtone != null) {
				title = ringtone.getTitle(context);
			}
		}
		return title;
	}

	public SettingItemDetail host;
	public String prefKey;

	public NotificationToneItem(SettingItemDetail host, long itemId, String pref) {
		super(30, itemId,
				SyncService.getResources().getString(R.string.str_notification_tone),
				resolveToneTitle(pref));
		this.host = host;
		this.prefKey = pref;
	}

	@Override
	public void onClick() {
		int code = 1013;
		// The single, group and channel keys map to 1013, 1014 and 1015; any other key keeps the
		// default 1013.
		switch (prefKey) {
			case "PrefNotificationToneSingle":
				code = 1013;
				break;
			case "PrefNotificationToneGroup":
				code = 1014;
				break;
			case "PrefNotificationToneChannel":
				code = 1015;
				break;
			default:
				break;
		}

		Resources resources = host.getResources();
		Uri currentUri = ActivityLauncher.getPrefStore().getUri(prefKey);
		// The "none" marker means no tone is preselected in the picker
		Uri existingUri = currentUri == null
				|| currentUri.toString().equals("PrefNotificationToneNone") ? null : currentUri;
		Intent intent = new Intent("android.intent.action.RINGTONE_PICKER");
		intent.putExtra("android.intent.extra.ringtone.TYPE", RingtoneManager.TYPE_NOTIFICATION);
		intent.putExtra("android.intent.extra.ringtone.TITLE",
				resources.getString(R.string.str_choose_notification_sound));
		intent.putExtra("android.intent.extra.ringtone.EXISTING_URI", existingUri);
		host.startActivityForResult(intent, code);
	}
}
