/*
 * Builds a settings row for one privacy field of the single cached privacy byte. The row's
 * subtitle is the label of the field's current level. A click opens an indexed picker. The chosen
 * index is written into this field's bits of the byte, sent to the server, saved back to the cache
 * and shown as the new subtitle.
 */
package app.updater.settings.items;

import com.lorvalix.R;

import app.sync.model.SyncConstants;
import app.sync.request.SingleUpdatePrivacyRequest;
import app.ui.util.ActivityLauncher;
import c.h.f.b.q0.picker.PickerDialog;
import contact.ProtocolConstants;

import com.lorvalix.view.updater.settings.SettingItemDetail;

/**
 * Who may see one of the user's values: 20 the profile photo, 21 the last seen time, 22 the
 * status. The levels are the indexes of lastSeenLabels; a pick is sent to the server as the new
 * privacy byte.
 */
public class PrivacyItem extends SettingItem {
	/**
	 * An index here is the privacy level itself. The stored level picks the subtitle, and the
	 * picked index is written back unchanged, so the order of these labels must match the levels.
	 */
	public static int[] lastSeenLabels = {
			R.string.str_everyone,
			R.string.str_my_contacts,
			R.string.str_nobody
	};

	public SettingItemDetail host;
	/**
	 * Passed to both the bit extraction and the bit update, so each item reads and writes only its
	 * own part of the shared byte.
	 */
	public final byte field;

	public PrivacyItem(SettingItemDetail host, long itemId, byte field) {
		// level(field) must be 0 to 2 for this lookup to stay inside lastSeenLabels.
		super(30, itemId, host.getString(titleFor(field)),
				host.getString(lastSeenLabels[level(field)]));
		this.host = host;
		this.field = field;
	}

	public static int titleFor(byte field) {
		switch (field) {
			case 20:
				return R.string.str_profile_photo;
			case 21:
				return R.string.str_last_seen;
			// Any field other than 20 or 21 is titled as the status.
			default:
				return R.string.str_status;
		}
	}

	/**
	 * The stored level of the field.
	 */
	public static byte level(byte field) {
		// The privacy byte holds every field's level; extractPrivacy picks out this field's part.
		return ProtocolConstants.extractPrivacy(field, ActivityLauncher.getFavoriteCache().getPrivacyVar());
	}

	@Override
	public void onClick() {
		ActivityLauncher.showIndexedChoice(host, titleFor(field), lastSeenLabels, level(field),
				new PickerDialog.OnSelectListener() {
					@Override
					public void onSelect(final int which) {
						// Starts from the current cached byte, so the other fields keep their
						// levels and only this field's bits take which.
						byte privacy = SyncConstants.setPrivacyBits(field,
								ActivityLauncher.getFavoriteCache().getPrivacyVar(), (byte) which);
						new SingleUpdatePrivacyRequest(host.getActivityId(), privacy).send();
						// & 0xFF stores the byte as unsigned, so a byte of -1 is saved as 255
						// rather than sign-extended to -1.
						ActivityLauncher.getFavoriteCache().putInt2("PrivacyVar", privacy & 0xFF);
						// The subtitle and the list are updated at once, without waiting for an
						// answer to the request.
						subtitle = host.getString(lastSeenLabels[which]);
						host.adapter.refresh();
					}
				});
	}
}
