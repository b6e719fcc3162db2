/*
 * Lists contacts to invite, each keyed by a Version, alongside a permission-prompt row and a
 * share-action row, on top of the selectable adapter base class. getItemViewType maps each item to
 * a code, onCreateViewHolder turns that code into a holder, and bindViewHolder fills the holder
 * according to the item's kind. Two selection records are kept in step: the base class's selection
 * of items, and selectedContacts, a list of keys that survives rebinding and can be seeded through
 * setSelectedContacts. Whenever selectedContacts changes, updateCountLabel rewrites the host's
 * header with the count.
 */
package app.updater.invite;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.ref.Version;
import app.library.tree.FilterNode;
import app.library.tree.Item;
import app.library.tree.ItemEntry;
import app.library.tree.ItemType;
import app.library.tree.SearchableItem;
import app.library.tree.SourcedItem;
import app.ui.AndroidUtils;
import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.ThrottledClickListener;
import app.browser.viewholder.SelectableAdapter;
import app.dialog.PermissionDialog;
import app.browser.viewholder.ActionViewHolder;
import app.browser.viewholder.NoPhotoViewHolder;
import app.browser.viewholder.SectionViewHolder;
import app.browser.viewholder.SelectableViewHolder;
import app.browser.viewholder.WarnHolder;
import app.util.StringUtils;

import com.lorvalix.R;
import com.lorvalix.view.updater.extphns.UpdaterExtPhns;

import java.util.ArrayList;
import java.util.List;

public class InviteContactsAdapter extends SelectableAdapter {
	/**
	 * Keys of the chosen contacts; binding re-selects items whose key is here, and the checkbox
	 * listener adds and removes keys.
	 */
	public List<Version> selectedContacts = new ArrayList<>();

	public InviteContactsAdapter(ActionBarActivityBase host, int emptyLabelId) {
		super(host, emptyLabelId, null);
	}

	/**
	 * Static so the checkbox listener can call it with the outer adapter; the host must be an
	 * UpdaterExtPhns, or the cast throws.
	 */
	public static void updateCountLabel(InviteContactsAdapter adapter) {
		TextView headerCount = ((UpdaterExtPhns) adapter.hostActivity).getHeaderText();
		int selection = adapter.selection.size();
		// With nothing selected the count is an empty string rather than "0"; with 3 selected it
		// is "3", formatted into the address-book or phone-contacts string depending on the device
		// check.
		String count = selection > 0 ? String.valueOf(selection) : "";
		headerCount.setText(AndroidUtils.isNonPhoneDeviceCheck()
				? adapter.resources().getString(R.string.arg_address_book, count)
				: adapter.resources().getString(R.string.arg_phone_contacts, count));
		headerCount.setTextColor(adapter.resources().getColor(R.color.syncapp_text_5));
	}

	@Override
	public void handleIntent(Intent ignored) {
	}

	@Override
	public int getItemViewType(int position) {
		final Item item = getSelectableItem(position);
		// Expandable items are ItemType rows and report their own code; every other item is a
		// contact row with code 28, which onCreateViewHolder builds as a NoPhotoViewHolder.
		return item.isExpandable() ? ((ItemType) item).code : 28;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		switch (viewType) {
			case 12:
				return new SectionViewHolder(parent, this, false);
			case 36:
				return new ActionViewHolder(parent, this);
			case 8:
				return new WarnHolder(parent, this);
			case 28:
				return new NoPhotoViewHolder(parent, this, true);
			default:
				// Any code other than these four throws IllegalArgumentException, so a new
				// ItemType code needs a case here.
				throw new IllegalArgumentException(StringUtils.format("ViewType = ", viewType));
		}
	}

	public void onItemLongClick(SelectableViewHolder holder, int position, boolean selected) {
	}

	@Override
	public void bindViewHolder(final SelectableViewHolder holder, final Item item) {
		// A non-expandable item is a SearchableItem holding the displayed label and wrapping a
		// SourcedItem, which must also be an ItemEntry to supply the contact's key.
		if (!item.isExpandable()) {
			final SearchableItem searchItem = (SearchableItem) item;
			final SourcedItem sourced = (SourcedItem) searchItem.item;
			// Only header entries get contact binding; other sourced items leave the holder
			// untouched.
			if (sourced.isHeader()) {
				NoPhotoViewHolder nvh = (NoPhotoViewHolder) holder;
				final ItemEntry entry = (ItemEntry) sourced;
				final Version key = entry.key;
				// Restore the selection of contacts that were chosen before
				if (selectedContacts.contains(key) && !selection.contains(sourced)) {
					toggleSelected(sourced);
				}
				// The row shows the base-class selection, which agrees with selectedContacts after
				// the restore step above.
				nvh.setSelectedState(selection.contains(sourced));
				FilterNode node = (FilterNode) dataSource;
				AndroidUtils.highlightMatches(node, nvh.primaryText, searchItem.label);
				nvh.secondaryText.setText(entry.key.toString());
				nvh.icon.setVisibility(View.GONE);
				nvh.trailingText.setVisibility(View.GONE);
				// Taps on the box itself are ignored, so its checked state changes only through
				// code.
				nvh.checkBox.setClickable(false);
				// A new listener is set on every bind, replacing the one left by whatever item
				// this recycled holder showed before, so it always refers to the current key.
				nvh.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// The list changes only when the checked state agrees with the selection.
						// A key is added only once, and remove drops that occurrence.
						if (isChecked && selection.contains(sourced)) {
							if (!selectedContacts.contains(key)) {
								selectedContacts.add(key);
							}
							updateCountLabel(InviteContactsAdapter.this);
						} else if (!selection.contains(sourced)) {
							selectedContacts.remove(key);
							updateCountLabel(InviteContactsAdapter.this);
						}
					}
				});
			}
		} else {
			ItemType itemType = (ItemType) item;
			// An ItemType row carries either the permission prompt or the share action; any other
			// type leaves the holder as it was.
			if (itemType.isType8()) {
				WarnHolder wvh = (WarnHolder) holder;
				wvh.messageView.setText(R.string.str_permission_msg_contact);
				wvh.actionView.setText(R.string.str_allow_contacts_access);
				wvh.iconView.setVisibility(View.INVISIBLE);
				wvh.actionView.setOnClickListener(new ThrottledClickListener() {
					@Override
					public void onClicked(View v) {
						// Each tap builds a fresh permission dialog against the host activity,
						// passing code 1027.
						PermissionDialog dialog = PermissionDialog.create(hostActivity,
								1027);
						dialog.show();
					}
				});
			} else if (itemType.isType36()) {
				// The share row gets fixed texts and a primary-tinted share icon centered on a
				// white circle; no click listener is set on it here.
				ActionViewHolder avh = (ActionViewHolder) holder;
				avh.topLeftText.setText(R.string.str_invite_friends);
				avh.bottomLeftText.setText(R.string.str_share_syncapp_with_your_friends);
				avh.photoView.setBackgroundResource(R.drawable.bkg_circle_white);
				Drawable icon = resources().getDrawable(R.drawable.ic_ab_share);
				avh.photoView.setImageDrawable(icon);
				avh.photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				avh.photoView.setColorFilter(resources().getColor(R.color.color_primary));
			}
		}
	}

	public void setSelectedContacts(List<Version> selectedContacts) {
		// Copies the given list, so later changes by the caller do not reach this adapter; already
		// bound rows pick up the keys at their next bind.
		this.selectedContacts = new ArrayList<>(selectedContacts);
	}
}
