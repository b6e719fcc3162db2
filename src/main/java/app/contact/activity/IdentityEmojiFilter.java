package app.contact.activity;

import android.text.SpannableStringBuilder;

import com.lorvalix.view.base.emoji.EmojiTextView;

/**
 * Pass-through transformer that returns the text unchanged.
 */
public final class IdentityEmojiFilter implements EmojiTextView.Transformer {
    @Override
    public SpannableStringBuilder transform(SpannableStringBuilder spannableStringBuilder) {
        return spannableStringBuilder;
    }
}
