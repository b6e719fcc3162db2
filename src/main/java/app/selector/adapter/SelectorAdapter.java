/*
 * Adapts a filtered item tree into a checkable selector list for the SelectorMain screen.
 * Expandable items become section headers for recent, groups, channels and contacts, and all other
 * items become check-box rows. Binding a row whose token is in the preselected set adds it to the
 * selection and adds its chip. After that, a SelectionChangeListener on each check box keeps the
 * chips in step, and setItemSelected updates the visible holder and the selection title.
 */
package app.selector.adapter;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.lorvalix.R;
import com.lorvalix.view.selector.main.SelectorMain;

import app.browser.viewholder.ActionViewHolder;
import app.browser.viewholder.CheckListItemHolder;
import app.browser.viewholder.GapHolder;
import app.browser.viewholder.ListItemHolder;
import app.browser.viewholder.SectionViewHolder;
import app.browser.viewholder.SelectableAdapter;
import app.browser.viewholder.SelectableViewHolder;
import app.browser.viewholder.TextViewHolder;
import app.contact.activity.ActionBarActivityBase;
import app.library.tree.FilterNode;
import app.library.tree.Item;
import app.library.tree.ItemContainer;
import app.library.tree.ItemSet;
import app.library.tree.ItemType;
import app.library.tree.SearchableItem;
import app.library.tree.SourcedItem;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.arrow.ArrowHelper;
import app.ui.util.ActivityLauncher;

import java.util.Set;

/**
 * Selector list adapter: section headers and selectable rows with a check box.
 */
public class SelectorAdapter extends SelectableAdapter implements ArrowHelper {

	/**
	 * The host activity must be a SelectorMain, otherwise the cast in the constructor throws
	 * ClassCastException.
	 */
	public final SelectorMain selectorMain;
	/**
	 * Holds the tokens to preselect. It may be null, in which case binding preselects nothing and
	 * unchecking a row removes nothing from it.
	 */
	public Set<Token> selectedItems;

	public SelectorAdapter(ActionBarActivityBase selectorMain, int resource, ItemSet tags, Set<Token> items) {
		super(selectorMain, resource, tags);
		this.selectorMain = (SelectorMain) hostActivity;
		selectedItems = items;
		useExternalScroll = true;
	}

	@Override
	public String formatValue(int offset, int top) {
		// Returns the searchable item's initial, or null for items that are not searchable.
		Item item = dataSource.getItem(offset);
		return item.isSearchable() ? ((SearchableItem) item).getInitial() : null;
	}

	@Override
	public void handleIntent(Intent intent) {
		// An incoming intent only schedules a refresh through refreshOnIdle, and its extras are
		// not read.
		refreshOnIdle();
	}

	@Override
	public void show() {
		// Forwards the call to the host only when the host implements ArrowHelper.Listener;
		// otherwise the call does nothing.
		if (hostActivity instanceof ArrowHelper.Listener) {
			((ArrowHelper.Listener) hostActivity).onShow();
		}
	}

	@Override
	public void hide() {
		if (hostActivity instanceof ArrowHelper.Listener) {
			((ArrowHelper.Listener) hostActivity).onHide();
		}
	}

	@Override
	public int getItemViewType(int position) {
		Item item = getSelectableItem(position);
		// Null and non-expandable items share view type 44, while expandable items use their
		// ItemType code, which onCreateViewHolder must list or it throws.
		return (item == null || !item.isExpandable()) ? 44 : ((ItemType) item).code;
	}

	@Override
	public View inflateView() {
		View rootView = super.inflateView();

		// Let the list draw into its padding, with scroll bars outside it.
		RecyclerView contactList = (RecyclerView) rootView.findViewById(R.id.mainList);
		contactList.setClipToPadding(false);
		contactList.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		return rootView;
	}

	/**
	 * Binds a section header or a selectable row.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		Item item = getSelectableItem(position);

		if (item.isExpandable()) {
			ItemType itemType = (ItemType) item;
			Resources res = resources();

			// Each header branch sets the expansion state from dataSource and shows an upper-cased
			// section title in the primary color.
			if (itemType.isRecent()) {
				SectionViewHolder header = (SectionViewHolder) holder;
				header.setExpanded(dataSource.findExpansion(item).isExpanded());
				header.topLeftContainer.setVisibility(View.VISIBLE);
				header.topLeftText.setText(res.getString(R.string.str_recent).toUpperCase());
				header.topLeftText.setTextColor(resources().getColor(R.color.color_primary));

			} else if (itemType.code == 14) {
				SectionViewHolder header = (SectionViewHolder) holder;
				header.setExpanded(dataSource.findExpansion(item).isExpanded());
				header.topLeftContainer.setVisibility(View.VISIBLE);
				header.topLeftText.setText(res.getString(R.string.str_groups).toUpperCase());
				header.topLeftText.setTextColor(resources().getColor(R.color.color_primary));

			} else if (itemType.isChannels()) {
				SectionViewHolder header = (SectionViewHolder) holder;
				header.setExpanded(dataSource.findExpansion(item).isExpanded());
				header.topLeftContainer.setVisibility(View.VISIBLE);
				header.topLeftText.setText(res.getString(R.string.str_channels).toUpperCase());
				header.topLeftText.setTextColor(resources().getColor(R.color.color_primary));

			} else if (itemType.isContacts()) {
				SectionViewHolder header = (SectionViewHolder) holder;
				header.setExpanded(dataSource.findExpansion(item).isExpanded());
				header.topLeftContainer.setVisibility(View.VISIBLE);
				header.topLeftText.setText(res.getString(R.string.str_contacts).toUpperCase());
				header.topLeftText.setTextColor(resources().getColor(R.color.color_primary));

			} else if (!itemType.isKnown()) {
				itemType.skip();
			}

		} else {
			SourcedItem sourcedItem = (SourcedItem) item;

			// Only current items are bound, so a non-current SourcedItem leaves the recycled
			// holder's earlier content untouched.
			if (sourcedItem.isCurrent()) {
				Token entry = sourcedItem.getSource();
				// The selection check stops a re-bind, such as scrolling a preselected row back
				// into view, from toggling the row again or adding a second chip.
				if (selectedItems != null && selectedItems.contains(entry) && !selection.contains(sourcedItem)) {
					toggleSelected(sourcedItem);
					selectorMain.addSelectedChip(entry, sourcedItem);
				}
				ListItemHolder main = (ListItemHolder) holder;
				main.setSelectedState(selection.contains(sourcedItem));

				ActivityLauncher.bindRow(entry, main);
				// Assumes dataSource is a FilterNode and highlights the parts of the row title
				// that match the filter.
				AndroidUtils.highlightMatches((FilterNode) dataSource, main.topLeft, main.topLeft.getText());

				((CheckListItemHolder) holder).checkBox.setOnCheckedChangeListener(new SelectionChangeListener(this, sourcedItem, entry));	
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder view;

		switch (viewType) {
			case 44:
				// Type 44 rows are compact list items with a visible check box, and the cast
				// requires create to return a CheckListItemHolder.
				view = ListItemHolder.create(parent, this, true);
				((ListItemHolder) view).bottomLeft.compactMode = true;
				((CheckListItemHolder) view).checkBox.setVisibility(View.VISIBLE);
				break;

			case 3: {
				view = new TextViewHolder(parent, this);
				break;
			}
			case 8: {
				view = new GapHolder(parent, this);
				break;
			}

			case 13:
			case 14:
			case 15:
			// All header codes share one holder type, and any view type not listed throws
			// IllegalArgumentException naming that type.
			case 38: {
				view = new SectionViewHolder(parent, this, true);
				break;
			}
			case 64: {
				view = new ActionViewHolder(parent, this);
				break;
			}
			default:
				throw new IllegalArgumentException("ViewType = " + viewType);
		}
		return view;
	}

	public ItemContainer wrapItem(ItemContainer tags) {
		return new FilterNode.TermFilter(tags, true);
	}

	@Override
	public void setItemSelected(Item item, boolean selected) {
		// The holder is looked up by item id, so it is null when the row is off screen, and the
		// title is updated either way.
		SelectableViewHolder holder = (SelectableViewHolder) recyclerView.findViewHolderForItemId(item.getItemId());
		if (holder != null) {
			holder.setSelectedState(selected);
		}
		selectorMain.updateSelectionTitle();
	}

	@Override
	public int computeOffset(int top, int offset) {
		// Returns top unchanged and ignores offset.
		return top;
	}
}
