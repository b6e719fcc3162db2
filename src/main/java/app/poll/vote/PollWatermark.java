/*
 * Records the comment count and sub-poll touch count last seen for a poll, so that newer stats can
 * be compared against them. updateFrom copies both counts from the stats and reports whether
 * either one moved. toStorage writes them as two list items, which the String constructor reads
 * back in the same order.
 */
package app.poll.vote;

import contact.ListSerializer;

import java.util.Iterator;

public class PollWatermark {

	public PollWatermark(
		final String s) {

		super();

		if (s != null) {
			final String t = s.trim();
			if (!t.isEmpty()) {
				try {
					final Iterator<String> source = ListSerializer.parseIterator(t);
					// The comment count is read first, then the sub-poll count. A non-numeric item
					// leaves that field and any later one at zero.
					this.commentWatched = Long.parseLong(source.next());
					this.subPollTouchCountWatched = Long.parseLong(source.next());
				} catch (NumberFormatException ignored) {
				}
			}
		}
	}

    public boolean updateFrom(final PollStats s) {

        boolean changed = false;

        final long commentCount = s.counts.commentCount;
        // Both fields are always overwritten, and the stats must be non-null. The result is true
        // if either count differs; for example, watched 4 against stats 6 gives true.
        changed |= this.commentWatched != commentCount;
        this.commentWatched = commentCount;

        final long subPollTouchCount = s.counts.subPollTouchCount;
        changed |= subPollTouchCountWatched != subPollTouchCount;
        this.subPollTouchCountWatched = subPollTouchCount;

        return changed;
    }

    /**
     * Gets the stored form that the String constructor reads back.
     */
    public String toStorage() {
        final ListSerializer serializer = new ListSerializer();
        serializer.appendLong(commentWatched);
        serializer.appendLong(subPollTouchCountWatched);
        return serializer.toString();
    }

    public long commentWatched;
    public long subPollTouchCountWatched;

    @Override
    public String toString() {
    	final StringBuilder sb = new StringBuilder();
    	sb.append("commentWatched = ");
    	sb.append(commentWatched);
    	sb.append(", ");
    	sb.append("subPollTouchCountWatched = ");
    	sb.append(subPollTouchCountWatched);
    	return sb.toString();
    }

	public PollWatermark() {
		super();
	}
}
