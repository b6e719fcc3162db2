/*
 * Holds three poll counters read in a fixed order: sub-poll touches, vote touches, then comments.
 * They come either from a binary reader or from successive strings of an iterator, and appendTo
 * writes them back in the same order as readable text.
 */
package app.poll.vote;

import contact.DataInput;
import app.binary.ByteReader;

import java.util.Iterator;

public class PollCounters {

    public PollCounters(final DataInput source) {
        super();
        // The source must be a ByteReader, and its three longs are consumed in field order.
        final ByteReader in = (ByteReader) source;
        this.subPollTouchCount = in.readLong();
        this.voteTouchCount = in.readLong();
        this.commentCount = in.readLong();
    }

    public final long subPollTouchCount;
    public final long voteTouchCount;
    public final long commentCount;

    public void appendTo(StringBuilder out) {
        out.append("subPollTouchCount = ");
        out.append(subPollTouchCount);
        out.append(", voteTouchCount = ");
        out.append(voteTouchCount);
        out.append(", commentCount = ");
        out.append(commentCount);
    }

    public PollCounters(final Iterator<String> source) {
        this.subPollTouchCount = Long.parseLong(source.next());
        this.voteTouchCount = Long.parseLong(source.next());
        this.commentCount = Long.parseLong(source.next());
    }
}
