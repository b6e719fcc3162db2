/*
 * A value object built by PollVoteIndex for each contact read from the answer, holding the
 * contact's id, name, status and match count plus a link back to the index that made it.
 */
package app.sync.poll.vote;

import app.token.Token;

/**
 * One contact in the vote matcher: how many of the user's answers the contact matched.
 */
public class PollVoteEntry {
    public final Token key;
    public final String title;
    public final String subtitle;
    public final int count;
    public final PollVoteIndex index;

    public PollVoteEntry(Token key, String title, String subtitle, int count, PollVoteIndex index) {
        this.key = key;
        this.title = title;
        this.subtitle = subtitle;
        this.count = count;
        this.index = index;
    }
}
