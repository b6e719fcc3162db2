package app.emoji;

import static org.junit.Assert.assertEquals;

import com.lorvalix.view.base.emoji.EmojiTextView;

import emoji.model.Emoji;
import emoji.model.EmojiGroup;
import emoji.model.EmojiProvider;
import emoji.model.RecentEmojis;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextLengthUtilsTest {

    @BeforeClass
    public static void registerEmoji() {
        EmojiGroup group = new EmojiGroup(new EmojiProvider() {
            @Override
            public void addCategory(String name, EmojiGroup group) {
            }

            @Override
            public Emoji getEmoji(String groupName, String unicode) {
                return null;
            }

            @Override
            public RecentEmojis getRecent() {
                return null;
            }
        }, "test", 2);
        // Grinning face, and thumbs up with a skin tone: one emoji of two code points.
        c.a.a.a.a_2.a(1, 0x1F600, group);
        c.a.a.a.a_2.a(2, 0x1F44D, 0x1F3FD, group);
    }

    @Test
    public void anEmojiSequenceCountsAsOne() {
        String thumbsUp = new String(Character.toChars(0x1F44D)) + new String(Character.toChars(0x1F3FD));
        String grin = new String(Character.toChars(0x1F600));
        assertEquals(4, TextLengthUtils.countEmoji("ab" + grin + thumbsUp));
        // The thumb alone is not a registered emoji; each of its code points counts.
        assertEquals(1, TextLengthUtils.countEmoji(new String(Character.toChars(0x1F44D))));
    }

    @Test
    public void emojiOnlyTextIsShownLarge() {
        String grin = new String(Character.toChars(0x1F600));
        assertEquals(EmojiTextView.SizeMode.LARGE, EmojiTextView.modeOf(grin));
        assertEquals(EmojiTextView.SizeMode.NORMAL, EmojiTextView.modeOf("ok " + grin));
    }
}
