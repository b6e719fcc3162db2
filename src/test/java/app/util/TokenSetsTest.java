/*
 * Exercises four token collections: a sorted array set, an insertion-ordered set, a size-bounded
 * set that evicts its least recently added key, and a store of times per key with a fallback for
 * unknown keys.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.token.Token;
import app.token.TypedToken;

import org.junit.Test;

public class TokenSetsTest {
    private final Token a = new TypedToken("1a");
    private final Token b = new TypedToken("1b");
    private final Token c = new TypedToken("1c");

    @Test
    public void sortedSetKeepsTokenOrderAndNoDuplicates() {
        // The input holds a duplicate a and a null. Neither survives, and the result follows token
        // order: a, b, c.
        SortedArraySet<Token> set = new SortedArraySet<>(new Token[]{c, a, b, a, null});
        assertArrayEquals(new Token[]{a, b, c}, set.toArray());
        // Adding an element already present reports false, and removing one that is present
        // reports true.
        assertFalse(set.add(b));
        assertTrue(set.remove(b));
        assertFalse(set.contains(b));
        assertEquals(2, set.size());
    }

    @Test
    public void unsortedSetKeepsInsertionOrder() {
        UnsortedArraySet<Token> set = new UnsortedArraySet<>();
        set.add(c);
        set.add(a);
        // The second add of c is ignored and does not move c, so insertion order stays c, a.
        set.add(c);
        assertArrayEquals(new Token[]{c, a}, set.toArray());
    }

    @Test
    public void lruSetDropsTheOldestAndTracksChanges() {
        LruKeySet set = new LruKeySet(2);
        set.add(a);
        set.add(b);
        set.add(a);
        // Capacity is 2. Re-adding a made b the oldest key, so adding c evicts b and leaves a then
        // c.
        set.add(c);
        assertArrayEquals(new Token[]{a, c}, set.toArray());
        set.resetChanged();
        set.remove(b);
        // b was already evicted, so removing it changes nothing and the flag cleared by
        // resetChanged stays false.
        assertFalse(set.isChanged());
    }

    @Test
    public void timedSetAnswersMinusOneForUnknownKeys() {
        TimedKeySet set = new TimedKeySet();
        set.put(a, 7L);
        assertEquals(7L, set.get(a));
        // -1 marks a key with no stored time.
        assertEquals(-1L, set.get(b));
    }
}
