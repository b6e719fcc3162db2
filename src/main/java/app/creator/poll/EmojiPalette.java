/*
 * Builds emoji strings from fixed code point arrays through AndroidUtils.codePointsToString and
 * shares them through one lazily created instance.
 */
package app.creator.poll;

import app.ui.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed emoji code point sequences, handed out as strings.
 */
public class EmojiPalette
{
    public final List<String> primaryEmojis = new ArrayList<String>(0);
    public final List<String> secondaryEmojis = new ArrayList<String>(0);
    public final List<String> extraEmojis = new ArrayList<String>(0);
    public final int[] tearsOfJoyCodes = { 0x1F602 };
    public final int[] clapCodes = { 0x1F44F, 0x1F3FB };
    public final int[] fistCodes = { 0x1F44A, 0x1F3FB };
    public final int[] bellCodes = { 0x1F514 };
    public final int[] kissCodes = { 0x1F61A };
    public static EmojiPalette instance;

    /**
     * Returns a new list on each call: the tears-of-joy string first, then the four secondary
     * strings, five entries in all.
     */
    public final List<String> getPrimaryEmojis() {
        final List<String> emojis = new ArrayList<String>();
        emojis.add(AndroidUtils.codePointsToString(tearsOfJoyCodes));
        emojis.addAll(this.getSecondaryEmojis());
        return emojis;
    }

    /**
     * The clap and fist arrays each hold two code points, so those strings are two code points
     * long; the order is clap, fist, bell, kiss.
     */
    public List<String> getSecondaryEmojis() {
        final List<String> emojis = new ArrayList<String>();
        emojis.add(AndroidUtils.codePointsToString(clapCodes));
        emojis.add(AndroidUtils.codePointsToString(fistCodes));

        emojis.add(AndroidUtils.codePointsToString(bellCodes));
        emojis.add(AndroidUtils.codePointsToString(kissCodes));
        return emojis;
    }

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static EmojiPalette getInstance() {
        if (instance == null) {
            instance = new EmojiPalette();
        }
        return instance;
    }
}
