/*
 * Colors the whole emoji text span with the palette color derived from the stored token, acting as
 * a transformer that EmojiTextView applies before display. The builder is changed in place and
 * returned.
 */
package app.chat.holder;

import android.text.SpannableStringBuilder;

import app.token.Token;
import app.ui.AndroidUtils;
import app.util.ColorPalette;

import com.lorvalix.view.base.emoji.EmojiTextView;

public class AvatarSpanFormatter implements EmojiTextView.Transformer {
    public final Token token;

    public AvatarSpanFormatter(BaseMessageHolder2 messageHolder, Token token) {
        this.token = token;
    }

    @Override
    public SpannableStringBuilder transform(SpannableStringBuilder input) {
        AndroidUtils.applyColorSpan(input, ColorPalette.colorFor(token), true);
        return input;
    }
}
