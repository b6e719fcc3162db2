/*
 * Adapter base for a row of selectable tabs, where each tab shows a label over a vote count.
 * onBindViewHolder reads the buckets of a PollVotesCountAdapter, so only that subclass works with
 * it. One shared click listener updates selectedPosition, restyles the tapped tab and reports to
 * the OnTabSelectListener, then redraws every tab. onBindViewHolder restyles each tab from
 * selectedPosition.
 */
package app.browser.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvalix.R;

import app.browser.reports.votes.PollVotesCountAdapter;
import app.sync.poll.vote.PollVoteBucket;
import app.sync.poll.vote.PollVoteIndex;
import app.sync2.SyncService;
import app.ui.AndroidUtils;

public abstract class TabAdapter extends RecyclerView.Adapter {
	/**
	 * Receives the tapped tab's text and position, or a clear event when the selected tab is
	 * tapped again and deselecting is allowed.
	 */
	public interface OnTabSelectListener {
		public void onTabSelected(String tabText, int position);
		public void onTabCleared();
	}
	public OnTabSelectListener listener;
	/**
	 * The value -1 means no tab is selected.
	 */
	public int selectedPosition = -1;
	public boolean deselectable = true;

	/**
	 * initialPosition may be -1 to start with no selection; no bounds check is made against the
	 * data.
	 */
	public TabAdapter(OnTabSelectListener listener, int initialPosition) {
		this.listener = listener;
		this.selectedPosition = initialPosition;
	}

	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reads the Integer position that onBindViewHolder stored in the tab's tag. For
			// example, with tab 2 selected, tapping tab 2 resets to -1 and calls onTabCleared, or
			// does nothing when deselectable is false. Tapping tab 4 selects 4 and reports its
			// text.
			int position = (int)v.getTag();
			if (selectedPosition != -1 && position == selectedPosition) {
				// Unselect
				if(deselectable) {
					selectedPosition = -1;
					if (listener != null)
						listener.onTabCleared();
					notifyDataSetChanged();
				}
				return;
			}
			selectedPosition = position;
			TextView tv = (TextView) v;
			// The tapped view is styled at once; notifyDataSetChanged then rebinds every tab so
			// the one selected before is unstyled.
			styleSelected(tv);
			if (listener != null)
				listener.onTabSelected(tv.getText().toString(), selectedPosition);
			notifyDataSetChanged();
		}
	};

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		TabViewHolder tvh = (TabViewHolder) holder;
		// The cast ties this abstract adapter to PollVotesCountAdapter; any other subclass throws
		// ClassCastException here.
		PollVotesCountAdapter adapter = (PollVotesCountAdapter) this;
		PollVoteBucket bucket = adapter.data.buckets[position];
		PollVoteIndex index = bucket.index;
		// the last bucket of its index is labelled as "others"
		tvh.textView.setText(index.buckets[index.bucketCount() - 1] == bucket
				? SyncService.INSTANCE.context.getString(R.string.str_others)
				: AndroidUtils.formatStringWithNumber(R.string.arg_percent, bucket.percent));
		tvh.countView.setText(String.valueOf(adapter.data.buckets[position].voteCount()));

		// Rebinding refreshes the tag with the current position, which the click listener unboxes.
		tvh.textView.setTag(Integer.valueOf(position));
		tvh.textView.setOnClickListener(clickListener);

		// Both branches are needed because recycled views may still carry the other style.
		if(selectedPosition == position)
			styleSelected(tvh.textView);
		else
			styleUnselected(tvh.textView);

		tvh.textView.setMinWidth((int)tvh.itemView.getResources().getDimension(R.dimen.default_button_size_plus_default_gap));
		tvh.countView.setMinWidth((int)tvh.itemView.getResources().getDimension(R.dimen.default_button_size_plus_default_gap));
		tvh.countView.setVisibility(View.VISIBLE);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Context context = parent.getContext();
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout newTab = (LinearLayout)inflater.inflate(R.layout.layout_tab_text, parent, false);
		return new TabViewHolder(newTab);
	}

	public final void styleSelected(TextView tb) {
		tb.setSelected(true);
		tb.setTextColor(tb.getResources().getColor(R.color.syncapp_text_inverse_1));
		tb.setBackgroundResource(R.drawable.bkg_accent_round_rect);
	}

	/**
	 * Unselected tabs get the plain text color and background; styleSelected applies the inverse
	 * color on the accent background.
	 */
	private void styleUnselected(TextView tb) {
		tb.setSelected(false);
		tb.setTextColor(tb.getResources().getColor(R.color.syncapp_text_5));
		tb.setBackgroundResource(R.drawable.bkg_white_round_rect);
	}


	public class TabViewHolder extends RecyclerView.ViewHolder {
		public TextView textView;
		public TextView countView;

		public TabViewHolder(View itemView) {
			super(itemView);
			this.textView = (TextView)itemView.findViewById(R.id.tabText);
			this.countView = (TextView)itemView.findViewById(R.id.countText);
		}
	}
}
