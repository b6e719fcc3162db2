/*
 * Binds the selectable rows of a poll's vote list to views. A non-expandable item shows its
 * PollOption label and a correct or incorrect icon, while an expandable one is drawn as a gap row.
 * The votes come from the hosting activity, which must be a MatcherSinglePollVotes;
 * onCreateViewHolder accepts only view types 44 and 3.
 */
package app.reports.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import app.browser.viewholder.GapHolder;
import app.browser.viewholder.SectionViewHolder;
import app.browser.viewholder.SelectableAdapter;
import app.contact.activity.ActionBarActivityBase;
import app.library.tree.Item;
import app.library.tree.ItemType;
import app.library.tree.SourcedItem;
import app.poll.PollOption;
import app.poll.PollVotes;
import app.token.Token;

import com.lorvalix.R;
import com.lorvalix.view.browser.reports.matcher.single.MatcherSinglePollVotes;

public class VoteAdapter extends SelectableAdapter {

    public final PollVotes votes;

    public VoteAdapter(ActionBarActivityBase activity, int mode) {
        super(activity, mode, null);
        // The cast requires a MatcherSinglePollVotes host; its matcher supplies the votes looked
        // up during binding.
        votes = ((MatcherSinglePollVotes) activity).matcher;
    }

    @Override
    public int getItemViewType(int position) {
        // A null item at the position is also reported as a vote row.
        Item item = getSelectableItem(position);
        // 44 is the vote row type; expandable items carry their own type code
        return item == null || !item.isExpandable() ?
                44 :
                ((ItemType) item).code;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Item item = getSelectableItem(position);
        // Expandable items (the gap row) have nothing to bind; every other item is assumed to be a
        // SourcedItem.
        if (!item.isExpandable()) {
            SourcedItem sourcedItem = (SourcedItem) item;
            if (sourcedItem.isCurrent()) {
                int icon;
                // The source token keys the votes map, and its PollOption supplies both the label
                // and the selected flag that picks the icon.
                Token contactId = sourcedItem.getSource();
                SectionViewHolder section = (SectionViewHolder) holder;
                PollOption vote = votes.votes.get(contactId);
                section.topLeftContainer.setVisibility(View.VISIBLE);
                section.topLeftText.setText(vote.label);
                section.topLeftText.setTextColor(resources().getColor(R.color.syncapp_text_2));
                section.topLeftText.setVisibility(View.VISIBLE);
                // selected true shows poll_correct; false shows poll_incorrect.
                icon = vote.selected ? R.drawable.poll_correct : R.drawable.poll_incorrect;
                section.topRightButton.setImageResource(icon);
                section.topRightButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case 44:
                holder = new SectionViewHolder(parent, this, false);
                break;
            case 3:
                holder = new GapHolder(parent, this);
                break;
            // Any other code throws, including an expandable item whose type code is not 3.
            default:
                throw new IllegalArgumentException("Unknown viewType, " + viewType);
        }
        return holder;
    }

    @Override
    public void handleIntent(Intent intent) {

    }
}
