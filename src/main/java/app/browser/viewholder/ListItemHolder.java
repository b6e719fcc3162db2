/*
 * General list row with a photo, text slots at the top and bottom corners, small images, a marker
 * and an optional progress bar. The constructor looks up every view once; the bind methods,
 * bindRow, bindItem and the photo loaders, then fill them each time the row is reused. create
 * chooses between this row and the checkbox variant. The static onPhotoClick and openDetails
 * resolve the tapped item through the adapter's getSelectableItem at the holder's position, so the
 * row must be bound to a valid position when tapped.
 */
package app.browser.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvalix.R;
import com.lorvalix.view.base.comps.CircularProgressBar;
import com.lorvalix.view.base.emoji.EmojiTextView;

import java.io.File;

import app.contact.activity.ThrottledClickListener;
import app.library.tree.Item;
import app.library.tree.SourcedItem;
import app.notify.contact.ChatContact;
import app.notify.contact.ContactEntry;
import app.torrifen.bridge.ResultCallback;
import app.sync.model.Starred;
import app.sync.model.SyncItem;
import app.model.ref.Version;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.contact.ContactCallMenu;
import app.ui.util.ActivityLauncher;
import app.image.loader.BitmapLoader;

public class ListItemHolder extends SelectableViewHolder {

	public final RelativeLayout listItemRoot;
	public final EmojiTextView topLeft;
	public final EmojiTextView topLeft2;
	public final TextView topRight;
	public final TextView topRight2;
	public final TextView topRight3;
	public final EmojiTextView bottomLeft;
	public final TextView bottomLeftRegular;
	public final TextView bottomRight;
	public final ImageView bottomLeftImage1;
	public final ImageView bottomLeftImage2;
	public final ImageView bottomRightImage;
	public final ImageView centerRight;
	public final ImageView marker;
	public final CircularProgressBar progressBar;

	public ImageView photo;
	public final int bottomTextColor;
	public final int topTextColor;
	public final View bottomLine;

	/**
	 * Uses the default full list item layout; the View constructor lets callers supply another
	 * layout.
	 */
	public ListItemHolder(ViewGroup parent, SelectableAdapter host) {
		this(AndroidUtils.inflateLayout(parent, R.layout.base_list_item_full), host);
	}

	/**
	 * Any layout passed here must contain topLeft, bottomLeft, bottomRight and photo, since those
	 * are dereferenced right away. centerRight and progressBar are null-checked before use.
	 */
	public ListItemHolder(View layout, SelectableAdapter host) {
		super(layout, host);
		listItemRoot = (RelativeLayout) itemView.findViewById(R.id.listItemRoot);
		topLeft = (EmojiTextView) itemView.findViewById(R.id.topLeft);
		topLeft2 = (EmojiTextView) itemView.findViewById(R.id.topLeft2);
		View topLine = itemView.findViewById(R.id.topLine);
		topRight = (TextView) itemView.findViewById(R.id.topRight);
		topRight2 = (TextView) itemView.findViewById(R.id.topRight2);
		topRight3 = (TextView) itemView.findViewById(R.id.topRight3);
		bottomLeft = (EmojiTextView) itemView.findViewById(R.id.bottomLeft);
		bottomLeftRegular = (TextView) itemView.findViewById(R.id.bottomLeftRegular);
		bottomLine = itemView.findViewById(R.id.bottomLine);
		bottomRight = (TextView) itemView.findViewById(R.id.bottomRight);
		// The bottom-right badge starts hidden and only bindRow turns it on, when it is given
		// text.
		bottomRight.setVisibility(View.GONE);
		TextView bottomRight2 = (TextView) itemView.findViewById(R.id.bottomRight2);
		photo = (ImageView) itemView.findViewById(R.id.photo);
		bottomLeftImage1 = (ImageView) itemView.findViewById(R.id.bottomLeftImage1);
		bottomLeftImage2 = (ImageView) itemView.findViewById(R.id.bottomLeftImage2);
		bottomRightImage = (ImageView) itemView.findViewById(R.id.bottomRightImage);
		centerRight = (ImageView) itemView.findViewById(R.id.centerRight);
		marker = (ImageView) itemView.findViewById(R.id.marker);
		progressBar = (CircularProgressBar) itemView.findViewById(R.id.progressBar);
		View photoContainer = itemView.findViewById(R.id.photoContainer);

		ActivityLauncher.setRtlTextDirection(topLeft);
		ActivityLauncher.setRtlTextDirection(topLeft2);
		ActivityLauncher.setRtlTextDirection(bottomLeft);
		//regular bottom line
		ActivityLauncher.setRtlTextDirection(bottomLeftRegular);
		if (progressBar != null)
			progressBar.setProgressColor(SyncService.getResources().getColor(R.color.syncapp_highlight));

		// Default divider tag; create and CheckListItemHolder.hidePhoto replace it for rows
		// without a photo.
		itemView.setTag("PhotoDivider");
		// Captures the layout's default text colors once, so later code can restore them after
		// recoloring.
		topTextColor = topLeft.getCurrentTextColor();
		bottomTextColor = bottomLeft.getCurrentTextColor();
		// The photo only becomes tappable when the host activity implements ResultCallback,
		// because onPhotoClick casts to it.
		if (host.hostActivity instanceof ResultCallback)
			photo.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onClicked(View view) {
					onPhotoClick(ListItemHolder.this);
				}
			});

	}

	/**
	 * Does nothing when the host reports an upgrade is required. Otherwise the item at the row's
	 * position must be a SourcedItem, and its source Token goes to the host's onSelected.
	 */
	public static void onPhotoClick(ListItemHolder listItemHolder) {
		if(!listItemHolder.host.hostActivity.checkUpgradeRequired()){
			SourcedItem item = (SourcedItem) listItemHolder.host.getSelectableItem(listItemHolder.getPosition());
			Token contactId = item.getSource();
			((ResultCallback)listItemHolder.host.hostActivity).onSelected(contactId);

		}
	}

	/**
	 * Acts only for current items. The chat handler for the item's source must be both a Starred
	 * and a ChatContact, and the menu opens only when that handler exists and has non-null stats.
	 */
	public static void openDetails(ListItemHolder holder) {
		Item item = holder.host.getSelectableItem(holder.getPosition());
		if (item.isCurrent()) {
			Starred chatContact = (Starred) SyncCentral.getChatHandler(((SourcedItem) item).getSource());
			if(chatContact != null) {
				Version stats = ((ChatContact) chatContact).stats;
				if (stats != null) {
					ContactCallMenu callMenu = new ContactCallMenu(holder.host.hostActivity, stats.toString(), null);
					callMenu.showCallOptions();
				}
			}
		}

	}

	/**
	 * The check style hides the right-side texts and tags the row NoPhotoDivider; the plain style
	 * keeps the defaults set in the constructor.
	 */
	public static ListItemHolder create(ViewGroup parent, SelectableAdapter host, boolean isCheckStyle) {
		if (isCheckStyle) {
			CheckListItemHolder jnitem = new CheckListItemHolder(parent, host);
			jnitem.bottomRight.setVisibility(View.GONE);
			jnitem.topRight.setVisibility(View.GONE);
			jnitem.itemView.setTag("NoPhotoDivider");
			return jnitem;
		} else return new ListItemHolder(parent, host);
	}

	public void refreshPhoto() {
		// Shows the single user's photo by favorite-cache photo id, with false as the last
		// argument where loadPhotoFor passes true.
		File file = SyncService.INSTANCE.attachmentCache.thumbnailFileOrFetch(ActivityLauncher.getSingleUserId(), ActivityLauncher.getFavoriteCache().getPhotoId(), false);
		String name = SyncCentral.getDisplayLabel(ActivityLauncher.getSingleUserId());
		loadPhoto(file, ActivityLauncher.getSingleUserId(), name);
	}

	/**
	 * Resets a recycled row to plain texts: top, bottom and badge, where a null text hides the
	 * view. The adapter adds its own state afterwards.
	 */
	public void bindRow(CharSequence[] texts) {
		// The array needs at least three entries. For example, {"Ann", null, "3"} shows "Ann", an
		// empty bottom line and a visible badge "3"; {"Ann", "hi", null} hides the badge.
		topLeft.setText(texts[0]);
		bottomLeft.setText(texts[1] == null ? "" : texts[1]);
		bottomRight.setText(texts[2]);
		bottomRight.setVisibility(texts[2] == null ? View.GONE : View.VISIBLE);
	}

	/**
	 * A no-op when the layout has no centerRight view. Each call with true installs a new listener
	 * that opens the call options for the row.
	 */
	public void setCenterButtonVisible(boolean active) {
		if (centerRight == null) return;
		if (active) {
			centerRight.setVisibility(View.VISIBLE);
			centerRight.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onClicked(View view) {
					openDetails(ListItemHolder.this);
				}
			});
		}
		else centerRight.setVisibility(View.GONE);
	}

	/**
	 * A null item hides the photo with INVISIBLE, which keeps the row's layout in place. When
	 * tryLoadIcon handles the item, no thumbnail is loaded.
	 */
	public void bindItem(SyncItem sourcedItem) {
		if (sourcedItem == null) {
			photo.setVisibility(View.INVISIBLE);
			return;
		}
		photo.setVisibility(View.VISIBLE);
		if (ActivityLauncher.tryLoadIcon(photo, sourcedItem.getName(), sourcedItem.getKey()))
			return;
		// The item is assumed to be a ContactEntry past this point. missingATT is true when the
		// contact list has no entry for this id, and it is passed to thumbnailFile.
		ContactEntry contact = (ContactEntry) sourcedItem;
		boolean missingATT = SyncService.INSTANCE.contacts.findContact(contact.contactId) == null;
		File file = SyncService.INSTANCE.attachmentCache.thumbnailFile(sourcedItem, missingATT);
		loadPhoto(file, contact.contactId, SyncCentral.getDisplayLabel(contact.contactId));
	}


	/**
	 * Every caller in this file passes a display name as the third argument; BitmapLoader receives
	 * it together with the avatar Token.
	 */
	public final void loadPhoto(File file, Token avatarId, String color) {
		BitmapLoader.loadInto(host.hostActivity, file, photo, color, avatarId);
	}

	/**
	 * Fetches the thumbnail by avatar Token and key through the cache, with true as the last
	 * argument, then loads it under the given name.
	 */
	public void loadPhotoFor(Token avatarId, String name, String key) {
		File file = SyncService.INSTANCE.attachmentCache.thumbnailFileOrFetch(avatarId, key, true);
		loadPhoto(file, avatarId, name);
	}
}
