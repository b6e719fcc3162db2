/*
 * Checks how an option vote becomes a payload. With no earlier vote, every picked index is listed
 * as an addition and there are no removals. Against a copied earlier vote, only the indices that
 * flipped are listed.
 */
package app.poll.vote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.weltatix.model.poll.PollVotePayloadOptions;
import com.weltatix.model.poll.SyncLocationInfo;

import org.junit.Test;

public class OptionVotePayloadTest {

    @Test
    public void firstVoteSendsAllPicksThenOnlyChanges() {
        SyncLocationInfo here = new SyncLocationInfo(52.5, 13.4);
        OptionVote previous = new OptionVote((byte) 77, new boolean[]{true, false, true});

        PollVotePayloadOptions first = (PollVotePayloadOptions) previous.toPayload(null, here);
        assertArrayEquals(new int[]{0, 2}, first.additions);
        assertNull(first.removals);

        OptionVote next = (OptionVote) previous.copy();
        next.toggle(0);
        next.toggle(1);
        // The picks were {0, 2}. Toggling 0 off and 1 on gives additions {1} and removals {0}.
        // Index 2 did not change, so it appears in neither list.
        PollVotePayloadOptions change = (PollVotePayloadOptions) next.toPayload(previous, here);
        assertArrayEquals(new int[]{1}, change.additions);
        assertArrayEquals(new int[]{0}, change.removals);
    }
}
