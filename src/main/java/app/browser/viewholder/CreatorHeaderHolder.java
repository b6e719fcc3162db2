/*
 * Header row for a creator: a photo, a camera icon, a title and a description whose text direction
 * follows the locale. A tap on the header can reach showMenuDialog through
 * CreatorMenuClickListener and the static openMenu. That dialog lists menuItems and starts one of
 * three photo actions by the index picked, so menuItems must be filled in that order before the
 * dialog opens. getHost and isAllowed cast the adapter's host activity to specific types.
 */
package app.browser.viewholder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

import java.io.File;

import app.contact.activity.BaseContactActivity;
import app.contact.activity.BaseMembersFragment;
import app.sync.task2.ProfilePhotoUploadTask;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;

public class CreatorHeaderHolder extends SelectableViewHolder {
	public final ImageView photo;
	public final ImageView camera;
	public final EmojiTextView description;
	public final EmojiTextView titleName;

	/**
	 * Token passed to ProfilePhotoUploadTask when the third menu entry is picked.
	 */
	public Token creator;
	public File photoFile;
	/**
	 * Must be non-empty before showMenuDialog runs. Entry 0 maps to image capture, entry 1 to
	 * request 1002 and entry 2 to the upload task, and any later entry does nothing.
	 */
	public CharSequence[] menuItems;
	public LinearLayout imageContainer;

	public CreatorHeaderHolder(ViewGroup parent, SelectableAdapter host) {
		super(AndroidUtils.inflateLayout(parent, R.layout.base_list_item_creator_header), host);
		View view = itemView;
		photo = view.findViewById(R.id.photo);

		camera = view.findViewById(R.id.camera);

		description = view.findViewById(R.id.description);

		titleName = view.findViewById(R.id.titleName);

		imageContainer = view.findViewById(R.id.imageContainer);

		AndroidUtils.setLocaleTextDirection(titleName);
		AndroidUtils.setLocaleTextDirection(description);
	}

	public static void openMenu(CreatorHeaderHolder creatorHeaderHolder) {
		creatorHeaderHolder.showMenuDialog();
	}

	/**
	 * Throws ClassCastException unless the adapter's host activity is a BaseContactActivity.
	 */
	public final BaseContactActivity getHost() {
		return (BaseContactActivity) host.hostActivity;
	}

	/**
	 * True only for channels; the host activity must be a BaseMembersFragment for the cast to
	 * succeed.
	 */
	public final boolean isAllowed() {
		return ((BaseMembersFragment) host.hostActivity).isChannel();
	}

	/**
	 * Shows the list of photo actions and runs the one the user picks.
	 */
	public final void showMenuDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(host.hostActivity);
		builder.setTitle(R.string.str_choose_an_action);
		builder.setItems(menuItems, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				// The request codes 1003 and 1002 identify these launches to whatever handles the
				// activity result. Only the third choice dismisses the dialog explicitly; it
				// passes a null second argument to the task with creator as the target.
				if (which == 0) {
					ActivityLauncher.openImageCapture(host.hostActivity, 1003, null, null);
				} else if (which == 1) {
					ActivityLauncher.launchForRequest(host.hostActivity, 1002);
				} else if (which == 2) {
					host.hostActivity.startBusyTask(new ProfilePhotoUploadTask(host.hostActivity.getActivityId(), null, creator));
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}
}
