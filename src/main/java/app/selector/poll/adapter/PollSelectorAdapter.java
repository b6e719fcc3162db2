/*
 * Lists polls for picking, in single-choice mode with radio buttons or multi-choice mode with
 * check boxes. setItems wraps the polls in a PollItemList and makes it the data source. Binding
 * maps each position to its poll through the list's id map. Checked states are kept per adapter
 * position in a SparseBooleanArray, and the row listeners update them through onItemChecked. The
 * host activity must implement PollSelectionListener, because counts and selections are reported
 * to it by a cast.
 */
package app.selector.poll.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import app.form.logic.Template;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.token.Token;
import app.util.Utils;
import app.ui.util.ActivityLauncher;
import app.library.tree.SourceItem;
import app.contact.activity.ActionBarActivityBase;
import app.browser.viewholder.SelectableAdapter;
import app.browser.viewholder.SelectableViewHolder;
import app.chat.poll.PollMessageView;
import app.cart.view.DocumentRef;

import com.lorvalix.R;

import java.util.ArrayList;
import java.util.List;

public class PollSelectorAdapter extends SelectableAdapter implements SelectableAdapter.SelectionListener
{
	/**
	 * Radio button of the current single choice, used to uncheck it when another row is chosen.
	 */
	public    View               selectedRadio;
	public    PollItemList       itemList;
	/**
	 * Keyed by adapter position. Entries are set to false rather than removed, so size() counts
	 * stored positions, not checked ones.
	 */
	public    SparseBooleanArray checkedStates = new SparseBooleanArray();
	/**
	 * Position of the current single choice, or -1 when nothing is chosen.
	 */
	public    int                selectedPosition = -1;
	public    boolean            multiSelect;
	public    int                maxSelection;
	public    String             keyword;


	/********************************************************************************************************************
	 *                                                                                                                  *
	 *   CONSTRUCTORS                                                                                                   *
	 *                                                                                                                  *
	 *                                                                                                                  *
	 *                                                                                                                  *
	 *******************************************************************************************************************/
	public PollSelectorAdapter(ActionBarActivityBase activity, int layoutId, int maxSelect, String keywordType)
	{
		super(activity, layoutId, null); // no data source yet
		// A limit of 1 or less gives single-choice radio buttons; for example, 6 gives check boxes
		// with at most 6 checked.
		multiSelect = (maxSelect > 1);
		maxSelection = maxSelect;
		keyword = keywordType;
	}



	/********************************************************************************************************************
	 *                                                                                                                  *
	 *   LOGIC                                                                                                          *
	 *                                                                                                                  *
	 *                                                                                                                  *
	 *                                                                                                                  *
	 *******************************************************************************************************************/
	public void setItems(List<PollStateView> items)
	{
		// Must be called before binding, since the constructor passes a null data source and
		// binding reads itemList.
		itemList = new PollItemList(items);
		setDataSource(itemList);
	}

	@Override
	public void onItemLongClick(SelectableViewHolder self, int position, boolean activated)
	{
		// In single-choice mode, a long press reports that row's poll to the host as the selection
		// at once.
		if(hostActivity != null && !multiSelect)
		{
			PollStateView visibleChat = ((PollHolder) self).pollPresenter.message;
			getDividerDrawable(visibleChat);
		}
	}

	@Override
	public View inflateView()
	{
		return super.inflateView();
	}

	/**
	 * Builds one DocumentRef for each position stored as true. Each position is mapped through its
	 * SourceItem token to the poll, and that poll's field is found for the keyword. The list
	 * capacity is an upper bound because false entries are skipped.
	 */
	public ArrayList<DocumentRef> getSelectedItems()
	{
		int checkedCount = checkedStates.size();
		ArrayList<DocumentRef> selectedContacts = new ArrayList<>(checkedCount);

		for(int index = 0; index < checkedCount; index++ )
		{
			int key = checkedStates.keyAt(index);
			Boolean checked = checkedStates.get(key);
			if( checked )
			{
				SourceItem sourceItem = (SourceItem) getSelectableItem(key);
				Token vCardId = sourceItem.source;
				PollStateView visibleChat = itemList.itemsById.get(vCardId);
				String fieldName = ActivityLauncher.findContactField(visibleChat, keyword);
				DocumentRef record = new DocumentRef(visibleChat, fieldName);
				selectedContacts.add(record);
			}
		}
		return selectedContacts;
	}

	/********************************************************************************************************************
	 *                                                                                                                  *
	 *   LIST VIEW                                                                                                      *
	 *                                                                                                                  *
	 *                                                                                                                  *
	 *                                                                                                                  *
	 *******************************************************************************************************************/
	public static interface PollSelectionListener
	{
		public void onCountChanged(int LOGICALSUM);
		public void onItemsSelected(ArrayList<DocumentRef> visibleChat);
	}

	@Override
	public int getItemViewType( int poisition )
	{
		// Every row uses the same view type, which onCreateViewHolder matches as its only case.
		return 44;
	}

	/**
	 * Binds the poll of this position and shows a check box or a radio button, depending on the selection mode.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		SourceItem sourceItem = (SourceItem) getSelectableItem(position);
		Token pollId = sourceItem.source;
		PollStateView ref = itemList.itemsById.get(pollId);

		PollHolder searchHolder = (PollHolder) holder;

		// The presenter is marked selected and bound to this row's poll before the selection
		// control is set up.
		searchHolder.pollPresenter.setSelected(true);
		searchHolder.pollPresenter.bind(0L, ref, null);
		searchHolder.pollPresenter.bindContent( (byte) 0, null, 0L );

		if( multiSelect )
		{
			searchHolder.radioButton.setVisibility(View.GONE);
			searchHolder.checkBox.setVisibility(View.VISIBLE);
			searchHolder.checkBox.setChecked(checkedStates.get(position));
			searchHolder.checkBox.setOnCheckedChangeListener(new PollCheckedListener(this, searchHolder));
		}
		else
		{
			searchHolder.checkBox.setVisibility(View.GONE);
			searchHolder.radioButton.setVisibility(View.VISIBLE);
			// The old listener is removed first, so setting the stored state on a reused row does
			// not report a change for the wrong position.
			searchHolder.radioButton.setOnCheckedChangeListener(null);
			searchHolder.radioButton.setChecked(checkedStates.get(position));
			searchHolder.radioButton.setOnCheckedChangeListener(new PollRadioListener(this, searchHolder));
		}

		// The size text is written only when the details presenter is expanded and onViewClick has
		// already created the progress view.
		String text = searchHolder.pollPresenter.detailsPresenter.isExpanded()? ((PollState) searchHolder.pollPresenter.message).getRecord().toString(): null;

		if(text != null && searchHolder.pollView != null)
		{
			Template vCard = (Template) ((PollState) ref).getRecord();
			// The total count of the record's group is formatted with Utils.formatSize as the size
			// label.
			long byteSize = vCard.group.totalCount();
			searchHolder.pollView.setSizeText(Utils.formatSize(byteSize));
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		switch (viewType)
		{
			case 44:
				// Any view type other than 44 ends in the IllegalArgumentException below.
				View cell = (( LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.search_poll_holder, parent, false);
				return new PollHolder(cell, this);
		}
		throw new IllegalArgumentException("ViewType = " + viewType);
	}

	@Override
	public void handleIntent(android.content.Intent intent)
	{}

	@Override
	public void onItemClick(SelectableViewHolder cellHolder, int position, boolean selected)
	{}

	/********************************************************************************************************************
	 *                                                                                                                  *
	 *   SELECTION HANDLING                                                                                             *
	 *                                                                                                                  *
	 *                                                                                                                  *
	 *                                                                                                                  *
	 *******************************************************************************************************************/
	public int countChecked()
	{
		// Counts only true entries, since false ones stay stored after unchecking; for example,
		// entries {0:true, 3:false, 5:true} give 2.
		int count = 0, checkedCount = checkedStates.size();

		for( int index = 0; index < checkedCount; index++ )
		{
			int key = checkedStates.keyAt(index);
			Boolean checked = checkedStates.get(key);
			if( checked )
				count++;
		}
		return count;
	}

	public static void onItemChecked(PollSelectorAdapter selAdapter, PollHolder searchHolder, boolean checked)
	{
		// The state is stored before the mode branches, so counts and later calls see the new
		// value.
		selAdapter.checkedStates.put(searchHolder.getAdapterPosition(), checked);

		if (selAdapter.multiSelect) //set the appropriate number of selected
		{
			PollSelectorAdapter.PollSelectionListener selectionListener = ((PollSelectorAdapter.PollSelectionListener) selAdapter.hostActivity);
			selectionListener.onCountChanged(selAdapter.countChecked());
		}
		else
		{
			if (checked)
			{
				// If another position was chosen before, its radio is unchecked (when it is a
				// different view) and its stored state is set to false. Unchecking that radio can
				// re-enter this method through its listener.
				if(selAdapter.selectedPosition != -1 && selAdapter.selectedPosition != searchHolder.getAdapterPosition())
				{
					if(selAdapter.selectedRadio != searchHolder.radioButton)
						((RadioButton)selAdapter.selectedRadio).setChecked(false);
					selAdapter.checkedStates.put(selAdapter.selectedPosition, false);
				}

				selAdapter.selectedRadio = searchHolder.radioButton;
				// The chosen row is reported to the host straight away through getDividerDrawable.
				selAdapter.selectedPosition = searchHolder.getAdapterPosition();

				PollMessageView pollView = searchHolder.pollPresenter;
				PollStateView chat = pollView.message;
				selAdapter.getDividerDrawable(chat);
			}
			else if(selAdapter.selectedPosition == searchHolder.getAdapterPosition())
			{
				selAdapter.selectedPosition = -1;
			}
		}
	}

	public final void getDividerDrawable(PollStateView chatView)
	{
		// Wraps the single poll and its field for the keyword in a one-item list and hands it to
		// the host's onItemsSelected.
		ArrayList<DocumentRef> selectedChats = new ArrayList<>();
		String fieldName = ActivityLauncher.findContactField(chatView, keyword);
		DocumentRef record = new DocumentRef(chatView, fieldName);
		selectedChats.add(record);
		PollSelectorAdapter.PollSelectionListener selectionListener = ((PollSelectorAdapter.PollSelectionListener) this.hostActivity);
		selectionListener.onItemsSelected(selectedChats);
	}
}
