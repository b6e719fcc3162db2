/*
 * Builds a matcher-all answer holding three contacts, turns it into bytes, and reads those bytes
 * back through PollVoteIndex with two poll tokens. Checks that contacts are grouped by the share
 * of polls they matched, with the contact who matched none in a final bucket.
 */
package app.sync.poll.vote;

import static org.junit.Assert.assertEquals;

import app.binary.PacketBuilder;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.weltatix.dto.http.web.poll.DtoPollVotesMatcherAllResult;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class PollVoteIndexTest {

    @Test
    public void contactsAreBucketedByShareOfMatchedAnswersWithOthersLast() {
        Token[] polls = {Token.parseTokenOrNull("p1"), Token.parseTokenOrNull("p2")};
        DtoPollVotesMatcherAllResult answer = new DtoPollVotesMatcherAllResult(Collections.<Token, String>emptyMap(), Arrays.asList(
                new DtoPollVotesMatcherAllResult.ContactLine(Token.parseTokenOrNull("u1"), "Ann", null, "hi", 1L, null, 1),
                new DtoPollVotesMatcherAllResult.ContactLine(Token.parseTokenOrNull("u2"), "Bob", null, null, 2L, null, 0),
                new DtoPollVotesMatcherAllResult.ContactLine(Token.parseTokenOrNull("u3"), "Cy", null, null, 3L, null, 2)));
        // The round trip through the binary line tests the index on bytes rather than on the built
        // object.
        byte[] bytes = ((PacketBuilder) answer.toLine()).toBytes();

        PollVoteIndex index = new PollVoteIndex(ActivityLauncher.readBuffer(bytes), polls);

        // count is the number of poll tokens, 2, which is the divisor for each percent. Cy's 2 of
        // 2 gives 100, Ann's 1 of 2 gives 50, and Bob's 0 leaves him in the last bucket.
        assertEquals(2, index.count);
        assertEquals(3, index.bucketCount());
        assertEquals(100, index.buckets[0].percent);
        assertEquals("Cy", index.buckets[0].get(0).title);
        assertEquals(50, index.buckets[1].percent);
        assertEquals("Ann", index.buckets[1].get(0).title);
        // The last bucket holds the contacts that matched nothing.
        assertEquals("Bob", index.buckets[2].get(0).title);
    }
}
