/*
 * Adapter for the followers list in a selectable RecyclerView. Expandable items become section or
 * gap rows keyed by their ItemType code, and every other item becomes a follower row of type 28. A
 * follower row is bound from the contact's chat handler when the source is a known contact, and
 * otherwise from the BrowserFollower's own followers map. The current user's row is shown but can
 * never stay selected. Selection changes update the visible holder and ask the BrowserFollower to
 * refresh its title.
 */
package app.browser.restrict;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.browser.viewholder.CheckListItemHolder;
import app.browser.viewholder.GapHolder;
import app.browser.viewholder.ListItemHolder;
import app.browser.viewholder.SectionViewHolder;
import app.browser.viewholder.SelectableAdapter;
import app.browser.viewholder.SelectableViewHolder;
import app.library.tree.Item;
import app.library.tree.ItemType;
import app.library.tree.SourcedItem;
import app.notify.contact.ContactEntry;
import app.ui.util.ActivityLauncher;
import app.sync.model.SyncItem;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.AndroidUtils;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;
import com.lorvalix.view.browser.follower.BrowserFollower;

public class FollowerListAdapter extends SelectableAdapter {

public BrowserFollower follower;


public FollowerListAdapter(BrowserFollower follower, int recyclerViewId) {
	super(follower, recyclerViewId, null);
	this.follower = follower;
	}

/**
 * Selecting the current user is undone by removing its id from the selection and returning early,
 * so neither the row nor the title changes. Otherwise only a holder now on screen is updated;
 * off-screen rows take their state from the selection when they are bound.
 */
@Override
public void setItemSelected(Item selectable, boolean checked) {

	//the current user cannot be selected
	Token source = ((SourcedItem)selectable).getSource();
	if(Token.equalsNullSafe(source, ActivityLauncher.getSingleUserId())) {
		selection.items.remove(Long.valueOf(selectable.getItemId()));
		return;
		}

	SelectableViewHolder holder =
		(SelectableViewHolder)recyclerView.findViewHolderForItemId(selectable.getItemId());
	if(holder != null) {
		holder.setSelectedState(checked);
		}
	follower.refreshTitle();
	}

@Override
public int getItemViewType(int i) {
	Item item = getSelectableItem(i);
	// All leaf items map to 28, and an expandable code not handled in onCreateViewHolder makes
	// that method throw.
	return item.isExpandable() ? ((ItemType)item).code : 28;
	}

@Override
public View getEmptyView() {
	return rootView.findViewById(R.id.emptyView_selector);
	}

@Override
public int getEmptyThreshold() {
	return 0;
	}

@Override
public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

	SelectableViewHolder holder;
	switch(viewType) {
		case 13:
		case 12:
			holder = new SectionViewHolder(viewGroup, this, false);
			break;
		case 28:
			holder = ListItemHolder.create(viewGroup, this, true);
			break;
		case 3:
			holder = new GapHolder(viewGroup, this);
			break;
		default:
			throw new IllegalArgumentException("ViewType = " + viewType);
		}
	return holder;
	}

@Override
public void onBindViewHolder(RecyclerView.ViewHolder holder1, final int pos) {
	Item selectable = getSelectableItem(pos);

	// Codes 13 and 12 get their own section titles, while other expandable codes, such as the gap
	// row 3, are left as created.
	if(selectable.isExpandable()) {
		ItemType type = (ItemType)selectable;
		final Resources res = resources();
		if(type.code == 13) {
			SectionViewHolder holder = (SectionViewHolder) holder1;
			holder.topLeftContainer.setVisibility(View.GONE);
			holder.topLeft2Container.setVisibility(View.VISIBLE);
			holder.topLeft2Text.setTextColor(resources().getColor(R.color.syncapp_text_5));
			holder.topLeft2Text.setText(res.getString(R.string.str_contacts));
			}

		if(type.code == 12) {
			SectionViewHolder holder = (SectionViewHolder) holder1;
			holder.topLeftContainer.setVisibility(View.GONE);
			holder.topLeft2Container.setVisibility(View.VISIBLE);
			holder.topLeft2Text.setTextColor(resources().getColor(R.color.syncapp_text_5));
			holder.topLeft2Text.setText(res.getString(R.string.str_everyone_else));
			}

		return;
		}


	final SourcedItem item = (SourcedItem) getSelectableItem(pos);
	final Token source = item.getSource();
	final ListItemHolder holder = (ListItemHolder) holder1;

	holder.setSelectedState(selection.contains(item));

	// Get chat handler for existing contacts
	SyncItem contactEntry =
		SyncService.INSTANCE.contacts.contains(source) ?
			SyncCentral.getChatHandler(source) :
			follower.followers.itemsById.get(source);


	// Rows start hidden and are shown only for the current user or when a contact entry was found,
	// so a follower with neither stays invisible.
	EmojiTextView centerText = holder.bottomLeft;
	centerText.setVisibility(View.GONE);
	holder.itemView.setVisibility(View.GONE);
	// fix styling
	if (Build.VERSION.SDK_INT >= 23) {
		// The single-argument overload exists only from API 23; older versions need the Context
		// form.
		centerText.setTextAppearance(R.style.SyncApp_List_Item_Caption);
		}
	else {
		//noinspection deprecation
		centerText.setTextAppearance(follower, R.style.SyncApp_List_Item_Caption);
		}
	LinearLayout.LayoutParams params =
		(LinearLayout.LayoutParams) centerText.getLayoutParams();
	params.gravity = Gravity.CENTER_VERTICAL;
	AndroidUtils.setPaddingStart(centerText, SyncService.dimenPx(R.dimen.default_min_gap));

	// Relies on the type-28 holders from ListItemHolder.create being CheckListItemHolder
	// instances, or this cast throws.
	CheckListItemHolder checkHolder = (CheckListItemHolder) holder1;
	checkHolder.checkBox.setVisibility(View.VISIBLE);

	// Is self follower
	if (Token.equalsNullSafe(source, ActivityLauncher.getSingleUserId())) {
		// Hide the checkBox
		checkHolder.checkBox.setVisibility(View.INVISIBLE);

		holder.itemView.setVisibility(View.VISIBLE);
		holder.topLeft.setText(SyncCentral.getDisplayLabel(source));
		holder.topLeft.setSelected(true);
		// Cleared because the holder may be recycled from another follower's row.
		centerText.setText("");
		holder.refreshPhoto();
		}

	else if (contactEntry != null) {
		centerText.setVisibility(View.VISIBLE);
		// The entry must be a ContactEntry, whether it came from the chat handler or from the
		// followers map, or this cast throws.
		centerText.setText(((ContactEntry) contactEntry).profile.spannable);

		holder.itemView.setVisibility(View.VISIBLE);
		holder.topLeft.setText(SyncCentral.getDisplayLabel(source));
		holder.topLeft.setSelected(true);

		holder.bindItem(contactEntry);
		}
	}

@Override
public void handleIntent(Intent intent) {
	// The intent's content is ignored; any intent schedules a refresh once idle.
	refreshOnIdle();
	}
}
