/*
 * Adapts a report's votes to a list, reading from one VoteListData that supplies both the item
 * sequence and the per-voter details. Each position is a section header, a gap or a vote row.
 * getItemViewType maps it to a code, and onCreateViewHolder makes the matching holder.
 * onBindViewHolder then fills that holder from the voter's vote, display name and country. An
 * incoming intent schedules a refresh for when the list is idle.
 */
package app.browser.report.list;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import app.browser.viewholder.GapHolder;
import app.browser.viewholder.ListItemHolder;
import app.browser.viewholder.SectionViewHolder;
import app.browser.viewholder.SelectableAdapter;
import app.contact.activity.ActionBarActivityBase;
import app.library.tree.Item;
import app.library.tree.ItemType;
import app.library.tree.SourcedItem;
import app.sync2.SyncCentral;
import app.token.Token;
import app.util.DateUtils2;

import com.lorvalix.R;

import report.model.Column;

/**
 * The votes of a report as a list: a section for the user's contacts and one for everyone else,
 * each vote showing the voter, the option, when and the country voted from.
 */
public class ReportListAdapter extends SelectableAdapter {
    public final VoteListData votes;

    public ReportListAdapter(ActionBarActivityBase activity, VoteListData votes) {
        super(activity, R.layout.browser_reports_votes_list, null);
        this.votes = votes;
        // The same object acts as the data source of the base adapter and as the lookup for vote
        // details.
        setDataSource(votes);
    }

    @Override
    public int getItemViewType(int position) {
        Item item = getSelectableItem(position);
        // Headers and the gap use their type code; every vote row shares 28.
        return item.isExpandable() ? ((ItemType) item).code : 28;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 13 and 12 are the two section headers and 3 is the gap; any other type, including the 28
        // of vote rows, gets a list row.
        switch (viewType) {
            case 13:
            case 12:
                return new SectionViewHolder(parent, this, true);
            case 3:
                return new GapHolder(parent, this);
            default:
                return ListItemHolder.create(parent, this, false);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Item item = getSelectableItem(position);
        if (item.isExpandable()) {
            int code = ((ItemType) item).code;
            // The gap shows no text, so only the two headers are bound.
            if (code == 13 || code == 12) {
                SectionViewHolder section = (SectionViewHolder) holder;
                section.topLeftText.setText(code == 13 ? R.string.str_contacts : R.string.str_everyone_else);
            }
            return;
        }
        // Items that are not expandable must be SourcedItems. Their source token is the voter, and
        // its string form keys the vote and country lookups.
        Token voter = ((SourcedItem) item).getSource();
        ListItemHolder row = (ListItemHolder) holder;
        Column vote = votes.getVoteInfo(voter.toString());
        String name = SyncCentral.getDisplayLabel(voter);
        row.topLeft.setText(name);
        // A voter without a recorded vote, or an option without a name, gets an empty text instead
        // of what a reused row last showed.
        row.bottomLeft.setText(vote == null || vote.style.name == null ? "" : vote.style.name);
        // Set visible on every bind so a reused row always shows the option line.
        row.bottomLeft.setVisibility(View.VISIBLE);
        // A timestamp of 0 counts as unknown and shows nothing.
        row.topRight.setText(vote == null || vote.timestamp == 0L ? "" : DateUtils2.formatLocalized(vote.timestamp));
        row.bottomRight.setText(votes.getCountry(voter.toString()));
        row.loadPhotoFor(voter, name, null);
    }

    @Override
    public void handleIntent(Intent intent) {
        refreshOnIdle();
    }
}
