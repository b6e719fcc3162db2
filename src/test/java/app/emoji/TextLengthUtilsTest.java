/*
 * Checks that an emoji sequence counts as one character and that emoji-only text gets the large
 * size, once the app's emoji table is loaded. The strings are built from code points with
 * Character.toChars, so each emoji here is a surrogate pair of two chars.
 */
package app.emoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lorvalix.view.base.emoji.EmojiTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextLengthUtilsTest {

    @Before
    public void loadEmoji() {
        // The app's emoji table registers every sequence it draws (with its real drawables, which
        // later tests in the same sandbox may render).
        assertNotNull(EmojiData.smileys);
    }

    @Test
    public void anEmojiSequenceCountsAsOne() {
        String thumbsUp = new String(Character.toChars(0x1F44D)) + new String(Character.toChars(0x1F3FD));
        String grin = new String(Character.toChars(0x1F600));
        // Traced: "ab" counts 2, grin counts 1 and the two-code-point thumbsUp counts 1, giving 4,
        // although the string is 8 chars long.
        assertEquals(4, TextLengthUtils.countEmoji("ab" + grin + thumbsUp));
        // The thumb alone is an emoji of one code point.
        assertEquals(1, TextLengthUtils.countEmoji(new String(Character.toChars(0x1F44D))));
    }

    @Test
    public void emojiOnlyTextIsShownLarge() {
        String grin = new String(Character.toChars(0x1F600));
        assertEquals(EmojiTextView.SizeMode.LARGE, EmojiTextView.modeOf(grin));
        // A single non-emoji character keeps the mode at NORMAL.
        assertEquals(EmojiTextView.SizeMode.NORMAL, EmojiTextView.modeOf("ok " + grin));
    }
}
