/*
 * Keeps per-choice pairs of a position and a size taken from a poll's stats, so that later updates
 * can detect changes. updateFrom replaces every entry from the stats and reports whether anything
 * differs. toStorage and the String constructor write and read the same flat layout, which
 * alternates each position with its size.
 */
package app.poll.vote;

import contact.ListSerializer;

import java.util.Iterator;
import java.util.List;

public class PollOffsets {

    /**
     * Gets a string representation of this instance, suitable for serializing.
     * @return a string representation of this instance, suitable for serializing
     */
    public String toStorage() {
    	final ListSerializer serializer = new ListSerializer();
    	// Null entries produce an empty list string. For example, entries (12,3) and (20,5)
    	// serialize as the four items 12, 3, 20, 5.
    	if (entries != null) {
    		for (final PollOffset offset : entries) {
    			serializer.appendLong(offset.position);
    			serializer.appendInt(offset.size);
    		}
    	}
        return serializer.toString();
    }

    public static class PollOffset {
        public PollOffset(
        	final long position,
        	final int size) {
            super();
            this.position = position;
            this.size = size;
        }

        @Override
        public boolean equals(final Object object) {
	        final PollOffset s = (PollOffset) object;
	        if (s == null) {
		        return false;
	        } else {
		        return this.position == s.position &&
			        this.size == s.size;
	        }
        }

        public long position;
        public int size;
    }

    public PollOffset[] entries;

    public boolean updateFrom(final PollStats s) {

        boolean changed = false;

        if (s == null) {
            changed = entries != null;
            entries = null;
        } else {
	        final PollOffset[] previous = entries;
	        final int numberOfChoices = s.size();
	        // A changed choice count marks the update as changed at once and skips the per-entry
	        // comparisons. Starting from null entries, any non-empty stats still count as changed,
	        // because each new entry compared with null is unequal.
	        changed = previous != null && previous.length != numberOfChoices;
	        entries = new PollOffset[numberOfChoices];
	        for (int i = 0; i < numberOfChoices; ++i) {
		        // The position takes the choice's vote count, and the size takes its count.
		        final PollOffset offset = new PollOffset(s.getVoteCount(i), s.getCount(i));
		        if (!changed) {
			        // Compare with the entry from before this update.
			        changed |= !offset.equals(previous != null && i < previous.length ? previous[i] : null);
		        }
		        entries[i] = offset;
	        }
        }

        return changed;
    }

    @Override
    public String toString() {
    	return toStorage();
    }
    
	public PollOffsets(
		final String s) {

		super();

		if (s != null) {
			final String t = s.trim();
			if (!t.isEmpty()) {
				// A non-numeric item ends parsing silently, leaving the earlier entries set and
				// the rest null.
				try {
					final List<String> list = ListSerializer.parseList(t);
					final Iterator<String> iterator = list.iterator();
					// Each entry uses two list items, so six items give three entries.
					entries = new PollOffset[list.size() / 2];
					int i = 0;
					while (iterator.hasNext()) {
						final long position = Long.parseLong(iterator.next());
						final int size = Integer.parseInt(iterator.next());
						entries[i++] = new PollOffset(position, size);
					}
				} catch (NumberFormatException ignored) {
				}
			}
		}
	}

	public PollOffsets() {
		super();
	}
}
