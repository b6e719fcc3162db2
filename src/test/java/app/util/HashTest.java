/*
 * Checks that Hash.of is repeatable for the same text and seed, changes when the seed changes, and
 * agrees for null and empty text, and that encode prints a small number as its digits.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class HashTest {

    @Test
    public void sameTextAndSeedGiveTheSameShard() {
        // 31 * 97 + 98: the chars of "ab" folded from seed 0.
        assertEquals(3105, Hash.of("ab", 0));
        assertNotEquals(Hash.of("photo.jpg", 9), Hash.of("photo.jpg", 10));
        assertEquals(Hash.of("", 7), Hash.of(null, 7));
        assertEquals("7", Hash.encode(7));
    }
}
