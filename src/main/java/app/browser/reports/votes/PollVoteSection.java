/*
 * Adapts a PollVoteBucket to the tree's ItemGroup with a single child slot. refresh rebuilds that
 * slot as an ItemList of SourceItems, one per entry key, in bucket order.
 */
package app.browser.reports.votes;

import app.library.tree.ItemContainer;
import app.library.tree.ItemGroup;
import app.library.tree.ItemList;
import app.library.tree.SourceItem;
import app.sync.poll.vote.PollVoteBucket;
import app.sync.poll.vote.PollVoteEntry;

import java.util.ArrayList;
import java.util.List;

public class PollVoteSection extends ItemGroup {
    public PollVoteBucket dataSource;

    public PollVoteSection(final PollVoteBucket dataSource) {
        super(new ItemContainer[1]);
        this.dataSource = dataSource;
    }

    @Override
    public void refresh() {
        final int count = this.dataSource.size();
        final List list = new ArrayList<>(count);
        for (int i = 0; i < count; ++i) {
            final PollVoteEntry entry = this.dataSource.get(i);
            list.add(new SourceItem(entry.key));
        }
        // An empty bucket leaves the slot null rather than holding an empty list.
        super.children[0] = count == 0 ? null : new ItemList(list);
    }
}
