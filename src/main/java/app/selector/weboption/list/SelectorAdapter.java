/*
 * Recycler adapter for the web-option selector. loadItems wraps the options in an ItemSet, passes
 * them through an ItemSource into an ItemFilter, and installs that filter as the data source, so
 * it must run before any row binds. Rows are bound by looking up each row's source token in the
 * ItemSet key map. Each selection change goes through setItemSelected. In single-select mode it
 * replaces the selection and finishes the selection. In multi-select mode it caps the count and
 * updates the activity subtitle. buildSelectionSummary turns the selection into a JSON array.
 */
package app.selector.weboption.list;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import app.library.tree.FilterNode;
import app.library.tree.Item;
import app.library.tree.SourcedItem;
import app.browser.viewholder.SelectableAdapter;
import app.browser.viewholder.SelectableViewHolder;
import app.ui.AndroidUtils;
import app.core.model.web.ClusterItem;
import app.core.model.web.PayloadItem;
import app.serialization.JsonObject;
import app.token.Token;
import app.util.TextUtils2;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;
import com.lorvalix.view.selector.weboption.SelectorWebOption;

import java.util.ArrayList;
import java.util.List;

public class SelectorAdapter extends SelectableAdapter {
	/**
	 * Replaced on every loadItems call; binding and the summary both read its key map.
	 */
	public ItemSet itemSet;
	public SelectorWebOption webOption;
	/**
	 * Decides both the row layout (checkbox shown or gone) and the click handling (toggle, or pick
	 * and finish).
	 */
	public boolean multiSelect;
	/**
	 * Enforced only in multi-select mode and only when above 1.
	 */
	public int maxSelection;

	public SelectorAdapter(SelectorWebOption hostActivity, int layoutResId, app.library.tree.ItemSet selection, boolean multiSelect,
	                int maxSelection) {
		super(hostActivity, layoutResId, selection);
		this.webOption = hostActivity;
		this.multiSelect = multiSelect;
		this.maxSelection = maxSelection;
	}

	/**
	 * Each payload item must be a ClusterItem, or the cast fails. Calling this again rebuilds the
	 * set, loader and filter, which is how a re-sorted list reaches the rows.
	 */
	public void loadItems(List<PayloadItem> items) {
		List<ClusterItem> itemList = new ArrayList<ClusterItem>();
		items.forEach(it -> {
			itemList.add((ClusterItem)it);
		});
		this.itemSet = new ItemSet(itemList);
		SelectorAdapter selectorAdapter = this;
		ItemSource loader = new ItemSource(selectorAdapter, itemSet);
		loader.busy = false;
		setDataSource(new ItemFilter(selectorAdapter, loader));
	}

	@Override
	public void disableAnimations(RecyclerView recyclerview) {
		// Add and remove animations are shortened to 10 milliseconds rather than set to zero.
		recyclerview.getItemAnimator().setAddDuration(10);
		recyclerview.getItemAnimator().setRemoveDuration(10);
	}

	/**
	 * Joins the payloads of the selected items into one string; null when nothing is selected.
	 * Selected keys missing from the set are skipped, and an item without a payload adds JSON null.
	 */
	public String buildSelectionSummary() {
		String summary = null;
		// For example, selected keys whose payloads are {"x":1} and null give [{"x":1},null].
		Token[] items = selection.toSources();
		if (items.length > 0) {
			JsonArray b = new JsonArray();
			for (Token key: items) {
				ClusterItem item = itemSet.itemsByKey.get(key);
				if (item != null) {
					JsonObject o = item.toPayload();
					b.add(o == null ? JsonNull.INSTANCE : o.json);
				}
			}
			// A non-empty selection whose keys are all missing still gives "[]" rather than null.
			summary = b.toString();
		}

		return summary;
	}

	@Override
	public void handleIntent(Intent intent) {
		// Every incoming intent only schedules a refresh; its contents are not read.
		refreshOnIdle();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// item is null when the token is not in the current set. Only the checkbox parts below are
		// then updated, and the text views keep what the recycled holder last showed.
		SourcedItem selectedItem = (SourcedItem)getSelectableItem(position);
		Token key = selectedItem.getSource();
		ClusterItem item = itemSet.itemsByKey.get(key);
		ItemViewHolder ivh = (ItemViewHolder)holder;


		// Checked box visibility
		int visibility = multiSelect ? View.VISIBLE : View.GONE;
		ivh.checkBox.setVisibility(visibility);

		// Dummy checked box visibility
		visibility = multiSelect ? View.INVISIBLE : View.GONE;
		// In multi-select mode the dummy box stays INVISIBLE, so it still takes up space. In
		// single-select mode both boxes are GONE.
		ivh.dummyCheckBox.setVisibility(visibility);

		// Checked state
		if (multiSelect) {
			// Only multi-select rows show a checkbox, so only then is its state synced with the
			// selection.
			ivh.checkBox.setChecked(selection.contains(selectedItem));
		}

		if (item != null) {

			// Visibility
			ivh.itemView.setVisibility(View.VISIBLE);

			// Title
			ivh.titleView.setSelected(true);
			ivh.setSelectedState(selection.contains(selectedItem));
			String title = item.title;
			if (!TextUtils2.isNullOrEmpty(title)) {
				// A null or empty title clears the view so that a recycled row shows no stale
				// text.
				AndroidUtils.highlightMatches((FilterNode) dataSource, ivh.titleView, title);
			} else {
				ivh.titleView.setText("");
			}

			// Sub-title
			String subtitle = item.subTitle;
			// Subtitle and description are trimmed before display. When empty, they are cleared
			// and hidden, and the description's container is hidden too.
			if (!TextUtils2.isNullOrEmpty(subtitle)) {
				ivh.subtitleView.setVisibility(View.VISIBLE);
				AndroidUtils.highlightMatches((FilterNode) dataSource, ivh.subtitleView,
						subtitle.trim());
			} else {
				ivh.subtitleView.setText("");
				ivh.subtitleView.setVisibility(View.GONE);
			}

			// Description
			String desc = item.desc;
			if (!TextUtils2.isNullOrEmpty(desc)) {
				ivh.descContainer.setVisibility(View.VISIBLE);
				ivh.descView.setVisibility(View.VISIBLE);
				AndroidUtils.highlightMatches((FilterNode) dataSource, ivh.descView,
						desc.trim());
			} else {
				ivh.descView.setText("");
				ivh.descView.setVisibility(View.GONE);
				ivh.descContainer.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Every row uses the same holder type; viewType is ignored.
		return new ItemViewHolder(parent, this);
	}

	@Override
	public void setItemSelected(Item item, boolean selected) {
		// Only rows on screen have a holder. Other rows take up the new state on their next bind
		// after notifyDataSetChanged.
		SelectableViewHolder viewHolder = (SelectableViewHolder)recyclerView.findViewHolderForItemId(item.getItemId());
		if (viewHolder != null) {
			viewHolder.setSelectedState(selected);
		}
		if (multiSelect) {
			// The selection already holds the new item, so exceeding the limit removes it again
			// and refreshes the rows. With a limit of 1 or less, no cap is applied.
			if (selected && maxSelection > 1 && selection.size() > maxSelection) {
				// For example, with maxSelection 3 a fourth check makes the size 4 > 3, so the
				// toast names 3 and the item is taken out again.
				AndroidUtils.makeCenteredToast(String.format(
						hostActivity.getString(R.string.arg_you_can_select_maximum_post),
						maxSelection));
				selection.items.remove(item.getItemId());
				notifyDataSetChanged();
				// The early return skips the subtitle update, because the count is back where it
				// was.
				return;
			} else {
				// Runs after every accepted toggle, including unchecks.
				webOption.updateSubtitle();
			}
		} else {
			selection.items.clear();
			selection.items.put(item.getItemId(), item);
			// Single-select holds exactly the one picked item, and the pick ends the selection at
			// once.
			webOption.finishSelection();
		}
		notifyDataSetChanged();
	}

	/**
	 * Holds the views of row_title_subtitle_desc; the subtitle is allowed to wrap over several
	 * lines.
	 */
	public class ItemViewHolder extends SelectableViewHolder {
		public EmojiTextView titleView;
		public EmojiTextView subtitleView;
		public EmojiTextView descView;
		public CheckBox checkBox;
		public CheckBox dummyCheckBox;
		public LinearLayout descContainer;

		public ItemViewHolder(ViewGroup parent, SelectableAdapter adapter) {
			super(AndroidUtils.inflateLayout(parent, R.layout.row_title_subtitle_desc), adapter);
			titleView = (EmojiTextView) itemView.findViewById(R.id.textTitle);
			subtitleView = (EmojiTextView) itemView.findViewById(R.id.textSubTitle);
			descView = (EmojiTextView) itemView.findViewById(R.id.textDesc);
			checkBox = (CheckBox) itemView.findViewById(R.id.chkBox);
			dummyCheckBox = (CheckBox) itemView.findViewById(R.id.dummyChkView);
			descContainer = (LinearLayout) itemView.findViewById(R.id.linearDescContainer);
			subtitleView.setSingleLine(false);
		}
	}
}
