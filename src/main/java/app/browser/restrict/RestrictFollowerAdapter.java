/*
 * Adapter for choosing the contacts a restriction covers, backed by a filterable selectable list.
 * Expandable items are drawn as section headers, a contacts-permission prompt or an invite row,
 * according to their ItemType code. Other items are searchable rows keyed by a Version: header
 * entries carry their own key, and current contacts take theirs from statusByUser, the chat
 * handler or the favourite cache. checkedItems follows each row's checkbox, and every change
 * reports the count to the hosting RestrictFollowersActivity.
 */
package app.browser.restrict;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import app.browser.viewholder.ActionViewHolder;
import app.browser.viewholder.GapHolder;
import app.browser.viewholder.NoPhotoViewHolder;
import app.browser.viewholder.SectionViewHolder;
import app.browser.viewholder.SelectableViewHolder;
import app.browser.viewholder.WarnHolder;
import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.ThrottledClickListener;
import app.browser.viewholder.SelectableAdapter;
import app.dialog.PermissionDialog;
import app.library.tree.FilterNode;
import app.library.tree.Item;
import app.library.tree.ItemEntry;
import app.library.tree.ItemType;
import app.library.tree.SearchableItem;
import app.library.tree.SourcedItem;
import app.notify.contact.ChatContact;
import app.ui.util.ActivityLauncher;
import app.sync.model.Starred;
import app.model.ref.Version;
import app.sync2.SyncCentral;
import app.token.Token;
import app.ui.AndroidUtils;

import com.lorvalix.R;
import com.lorvalix.view.browser.follower.RestrictFollowersActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RestrictFollowerAdapter extends SelectableAdapter {

/**
 * Version keys of checked rows. Its size is the title count, and binding uses it to restore a
 * row's selection.
 */
public List<Version> checkedItems = new ArrayList<>();
/**
 * Must be set before any current row is bound, since it is queried without a null check; its
 * values are "int,long" strings.
 */
public Map<Token, String> statusByUser;
public RestrictFollowerAdapter(ActionBarActivityBase activity, int recyclerView) {
	super(activity, recyclerView, null);
	}

/**
 * The host activity must be a RestrictFollowersActivity, or the cast throws.
 */
public static void notifyCheckedCount(RestrictFollowerAdapter ref) {
	((RestrictFollowersActivity)ref.hostActivity).setSelectionTitle(ref.checkedItems.size());
	}

@Override
public int getItemViewType(int position) {
	Item item = getSelectableItem(position);
	return item.isExpandable() ? ((ItemType)item).code : 28;
	}

@Override
public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	SelectableViewHolder holder;
	switch(viewType) {
		case 36:
			holder = new ActionViewHolder(parent, this);
			break;
		case 13:
		case 12:
			holder = new SectionViewHolder(parent, this, false);
			break;
		case 8:
			holder = new WarnHolder(parent, this);
			break;
		case 28:
		// Type 29 shares the no-photo holder; getItemViewType reports it only for an expandable
		// item with that code.
		case 29:
			holder = new NoPhotoViewHolder(parent, this, true);
			break;
		case 3:
			holder = new GapHolder(parent, this);
			break;
		default:
			throw new IllegalArgumentException("ViewType = " + viewType);
		}
	return holder;
	}

@Override
public void bindViewHolder(SelectableViewHolder holder, final Item item) {
	// Leaf items must be SearchableItem wrappers around a SourcedItem; rows that are neither
	// header nor current are not bound.
	if(!item.isExpandable()){
		final SearchableItem searchableItem = (SearchableItem) item;

		final SourcedItem sourcedItem = (SourcedItem) searchableItem.item;
		final NoPhotoViewHolder noPhotoHolder = (NoPhotoViewHolder)holder;

		Version temp;
		if(sourcedItem.isHeader()){
			ItemEntry itemEntry = (ItemEntry) sourcedItem;
			final Version entryKey = itemEntry.key;

			// A key already in checkedItems, for example one from setCheckedItems, reselects its
			// row the first time that row is bound.
			if(checkedItems.contains(entryKey) && ! selection.contains(sourcedItem))
				toggleSelected(sourcedItem);

			noPhotoHolder.setSelectedState(selection.contains(sourcedItem));

			AndroidUtils.highlightMatches((FilterNode) dataSource,noPhotoHolder.primaryText,searchableItem.label);
			noPhotoHolder.secondaryText.setText(itemEntry.key.toString());
			noPhotoHolder.secondaryText.setVisibility(View.VISIBLE);

			noPhotoHolder.icon.setVisibility(View.GONE);
			noPhotoHolder.trailingText.setVisibility(View.GONE);

			// The checkbox is not clickable itself; the listener keeps checkedItems in step with
			// the selection whenever its checked state changes.
			noPhotoHolder.checkBox.setClickable(false);
			noPhotoHolder.checkBox.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(
						CompoundButton checkBox, boolean isChecked) {
						// Adds the key only while the row is selected and removes it whenever the
						// row is not, reporting the new count each time.
						if(isChecked && selection.contains(sourcedItem)) {
							checkedItems.add(entryKey);
							notifyCheckedCount(RestrictFollowerAdapter.this);
							}
						else if(!selection.contains(sourcedItem)) {
							checkedItems.remove(entryKey);
							notifyCheckedCount(RestrictFollowerAdapter.this);
							}
						}
					});
			return;
			}
		if(sourcedItem.isCurrent()) {
			final Token source = sourcedItem.getSource();
			if(statusByUser.containsKey(source)){
				String totalData = statusByUser.get(source);
				// For example, "3,42" parses to Version(3, 42L); a string without a comma or with
				// non-numeric parts throws.
				String[] split = totalData.split(",");
				temp = new Version(Integer.parseInt(split[0]),Long.parseLong(split[1]));
				// The version text replaces the label as primary text, and the secondary line is
				// hidden.
				AndroidUtils.highlightMatches((FilterNode) dataSource, noPhotoHolder.primaryText, temp.toString());
				noPhotoHolder.secondaryText.setVisibility(View.GONE);
				}
			else {
				// Other users take the key from their chat handler's stats, which must be a
				// ChatContact; the current user takes the favourite cache's phone number.
				if(!ActivityLauncher.getSingleUserId().equals(source)) {
					Starred contact = (Starred) SyncCentral.getChatHandler(source);
					if(contact != null) {
						temp = ((ChatContact)contact).stats;
						}
					else {
						temp = null;
						}
					}
				else {
					temp = ActivityLauncher.getFavoriteCache().getPhoneNumber();
					}
				AndroidUtils.highlightMatches((FilterNode) dataSource, noPhotoHolder.primaryText, searchableItem.label);
				noPhotoHolder.secondaryText.setVisibility(View.VISIBLE);
				// With no key, the secondary line shows empty rather than being hidden.
				noPhotoHolder.secondaryText.setText(temp != null ? temp.toString() : "");
				}

			if(temp != null && checkedItems.contains(temp) && ! selection.contains(sourcedItem))
				toggleSelected(sourcedItem);

			noPhotoHolder.setSelectedState(selection.contains(sourcedItem));

			noPhotoHolder.icon.setVisibility(View.GONE);
			noPhotoHolder.trailingText.setVisibility(View.GONE);

			noPhotoHolder.checkBox.setClickable(false);
			// Copied to a final local so the listener captures this row's key.
			final Version key = temp;
			noPhotoHolder.checkBox.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(
						CompoundButton checkBox, boolean isChecked) {
						if(isChecked && selection.contains(sourcedItem)) {
							checkedItems.add(key);
							notifyCheckedCount(RestrictFollowerAdapter.this);
							}
						else if(!selection.contains(sourcedItem)) {
							checkedItems.remove(key);
							notifyCheckedCount(RestrictFollowerAdapter.this);
							}
						}
					});
			}
		}
	else {
		final ItemType subType = (ItemType)item;

		// Codes 13 and 12 title the two contact sections from their string resources.
		if(subType.code == 13){
			SectionViewHolder holder1 = (SectionViewHolder) holder;
			holder1.topLeftContainer.setVisibility(View.GONE);
			holder1.topLeft2Container.setVisibility(View.VISIBLE);
			holder1.topLeft2Text.setTextColor(resources().getColor(R.color.syncapp_text_5));
			holder1.topLeft2Text.setText(resources().getString(R.string.str_syncapp_contacts));
			}
		else if(subType.code == 12) {
			SectionViewHolder holder1 = (SectionViewHolder) holder;
			holder1.topLeftContainer.setVisibility(View.GONE);
			holder1.topLeft2Container.setVisibility(View.VISIBLE);
			holder1.topLeft2Text.setTextColor(resources().getColor(R.color.syncapp_text_5));
			holder1.topLeft2Text.setText(resources().getString(R.string.str_phone_contacts));
			}
		else if(subType.code == 8){
			WarnHolder holder1 = (WarnHolder) holder;
			holder1.messageView.setText(R.string.str_permission_msg_contact);
			holder1.actionView.setText(R.string.str_allow_contacts_access);
			holder1.iconView.setVisibility(View.INVISIBLE);

			holder1.actionView.setOnClickListener(new ThrottledClickListener() {
				@Override
				public void onClicked(View v) {
					PermissionDialog.create(hostActivity, 1027).show();
					}
				});
			}
		else if(subType.code == 36) {

			// Code 36 is the invite row: a share icon, tinted with the primary colour, centred
			// inside a white circle.
			ActionViewHolder holder1 = (ActionViewHolder)holder;
			holder1.topLeftText.setText(R.string.str_invite_friends);
			holder1.bottomLeftText.setText(R.string.str_share_syncapp_with_your_friends);
			holder1.photoView.setBackgroundResource(R.drawable.bkg_circle_white);
			Drawable drawable = resources().getDrawable(R.drawable.ic_ab_share);
			holder1.photoView.setImageDrawable(drawable);
			holder1.photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			holder1.photoView.setColorFilter(resources().getColor(R.color.color_primary));
			}
		}
	}

/**
 * Does nothing; checkedItems changes only through the checkbox listeners.
 */
public void onItemChanged(SelectableViewHolder holder, int pos, boolean isSelected) {

	}

/**
 * Intents are ignored here, unlike the follower list, which refreshes on any intent.
 */
@Override
public void handleIntent(Intent intent) {
	}

/**
 * Copies the list so that later checks leave the caller's list unchanged; a null list throws
 * NullPointerException.
 */
public void setCheckedItems(List<Version> checkedItems) {
	this.checkedItems = new ArrayList<>(checkedItems);
	}
}
