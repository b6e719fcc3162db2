/*
 * Gives a tab strip one tab per vote bucket in the PollVoteIndex; replacing the public data field
 * changes the count read next.
 */
package app.browser.reports.votes;

import app.browser.viewholder.TabAdapter;
import app.sync.poll.vote.PollVoteIndex;

public class PollVotesCountAdapter extends TabAdapter {
    public PollVoteIndex data;

    public PollVotesCountAdapter(
        final PollVoteIndex data,
        final OnTabSelectListener listener,
        final int iconResource
    ) {
        super(listener, iconResource);
        this.data = data;
    }

    @Override
    public int getItemCount() {
        return this.data.buckets.length;
    }
}
