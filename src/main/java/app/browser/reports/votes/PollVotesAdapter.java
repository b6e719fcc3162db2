/*
 * Lists poll vote entries for the tab selected in the host activity, which must be a
 * MatcherAllPollVotes because the constructor casts it. Rows are read from the bucket at
 * matcher.selectedTab at bind time, so switching tabs changes what every position maps to. A long
 * press posts a ConversationSendTask for that entry's key; short taps and intents are ignored.
 */
package app.browser.reports.votes;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import app.browser.viewholder.ListItemHolder;
import app.browser.viewholder.SelectableAdapter;
import app.browser.viewholder.SelectableViewHolder;
import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.ConversationSendTask;
import app.sync.poll.vote.PollVoteEntry;
import app.sync.poll.vote.PollVoteIndex;
import app.ui.util.ActivityLauncher;

import com.lorvalix.view.browser.reports.matcher.all.MatcherAllPollVotes;

public class PollVotesAdapter extends SelectableAdapter implements SelectableAdapter.SelectionListener {
    public final PollVoteIndex votes;
    public final MatcherAllPollVotes matcher;

    public PollVotesAdapter(
        final ActionBarActivityBase hostActivity,
        final int listItemId
    ) {
        super(hostActivity, listItemId, null);
        this.matcher = (MatcherAllPollVotes) hostActivity;
        // votes is read once here, so a later replacement of matchGroups on the activity does not
        // reach this adapter.
        this.votes = this.matcher.matchGroups;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final ListItemHolder item = (ListItemHolder) holder;
        final PollVoteEntry entry = this.votes.buckets[matcher.selectedTab].entries.get(position);
        ActivityLauncher.setEmojiText(item.topLeft, entry.title);
        // Shows the entry's count over the number of keys in its index; a count of 3 with 8 keys
        // shows 3/8.
        item.topRight.setText(entry.count + "/" + entry.index.keys.length);
        item.loadPhotoFor(entry.key, entry.title, entry.subtitle);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return ListItemHolder.create(parent, this, false);
    }

    @Override
    public void handleIntent(final Intent intent) {
    }

    @Override
    public void onItemClick(final SelectableViewHolder holder, final int position, final boolean isActionSelected) {
    }

    @Override
    public void onItemLongClick(final SelectableViewHolder holder, final int position, final boolean isActionSelected) {
        final PollVoteEntry entry = this.votes.buckets[matcher.selectedTab].entries.get(position);
        final long activityId = this.matcher.getActivityId();
        ActivityLauncher.postWithSyncIds(
            "ActivityLauncher.launchMatcherSinglePollVotes",
            new ConversationSendTask(activityId, ActivityLauncher.getSingleUserId(), entry.key, this.votes.keys),
            this.votes.keys
        );
    }
}
