package app.ui.font;

import android.text.InputFilter;
import android.text.Spanned;

import app.emoji.TextLengthUtils;

/**
 * Custom filter to add emoji text length counting to max text length.
 */

public class MaxLengthFilter implements InputFilter {

    public int maxLength;

    /**
     * Filter length of input string
     * @param max
     */
    public MaxLengthFilter(int max) {
        maxLength = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        // Lengths come from TextLengthUtils.countEmoji, so emoji count by that measure rather
        // than by raw char count.
        int srcVisualLength = TextLengthUtils.countEmoji(source.toString());
        int destLength = TextLengthUtils.countEmoji(dest.toString());

        // Room left for new text: maxLength minus the current length, not counting the dend -
        // dstart characters the edit replaces. Example: max 10, dest 8, replacing 2 gives keep 4.
        int keep = maxLength - (destLength - (dend - dstart));

        if (keep <= 0) {
            return "";
        } else if (keep >= end - start) {
             return null; // keep original
        } else {
            // Source is cut to fit only when its visual length equals its char count; otherwise
            // the whole input is rejected, so an emoji is never split.
            if(source.length() > keep && source.length() == srcVisualLength) {
                return source.subSequence(start, keep);
            } else if(source.length() > keep) {
                return "";
            } else {
                return null;
            }
        }
    }
}
