/*
 * Holds the contacts of one match share for PollVoteIndex; the index creates every bucket and
 * fills entries directly, and screens read them back by position.
 */
package app.sync.poll.vote;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts that matched the same share of the user's answers, in percent.
 */
public class PollVoteBucket {
    public final PollVoteIndex index;
    public final int percent;
    public final List<PollVoteEntry> entries = new ArrayList<>();

    public PollVoteBucket(PollVoteIndex index, int percent) {
        this.index = index;
        this.percent = percent;
    }

    public PollVoteEntry get(int i) {
        return entries.get(i);
    }

    public int size() {
        return entries.size();
    }

    /**
     * Same value as size(), since every entry is one contact's vote.
     */
    public int voteCount() {
        return entries.size();
    }
}
