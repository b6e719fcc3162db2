/*
 * Shows text with emoji drawn as images. setText and setTextWithMode both store the text they are
 * given in original and build a SpannableStringBuilder with EmojiSpans through TextLengthUtils.
 * They then optionally apply markup and, in setTextWithMode, a Transformer. The result is passed
 * to super.setText, which does not reach this class's override, so original keeps the unstyled
 * text. Emoji size comes from emojiSize, and modeOf picks LARGE for emoji-only text.
 */
package com.lorvalix.view.base.emoji;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;

import app.emoji.TextLengthUtils;
import app.ui.font.FontTextView;
import app.ui.util.ActivityLauncher;

/**
 * A text view that draws the emoji of its text as images. The text passed in is kept as it came
 * (getOriginal); what is shown is a copy with EmojiSpans, passed through a Transformer.
 */
public class EmojiTextView extends FontTextView {

    /**
     * Edits the spanned copy before it is shown, for example to add colour spans.
     */
    public interface Transformer {
        SpannableStringBuilder transform(SpannableStringBuilder input);
    }

    /**
     * LARGE draws the emoji at twice the text size; modeOf picks it for text made of emoji only.
     */
    public enum SizeMode {
        NORMAL,
        LARGE
    }

    /**
     * The last text given, before spans and markup. getOriginal returns it as a String.
     */
    public CharSequence original;

    /**
     * Set on the second line of list rows: the emoji are drawn at the text size instead of the
     * line height, so a status full of emoji keeps the row's height.
     */
    public boolean compactMode;

    /**
     * With markup on, *bold*, _italic_ and ~strike~ in the text are shown styled, without their
     * markers (see ActivityLauncher.applyMarkup).
     */
    public boolean markup;

    public EmojiTextView(Context context) {
        super(context);
    }

    public EmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static SizeMode modeOf(CharSequence text) {
        // Null or empty text is never LARGE.
        if (text == null || text.length() == 0)
            return SizeMode.NORMAL;
        return TextLengthUtils.isEmojiOnly(new SpannableStringBuilder(text)) ? SizeMode.LARGE : SizeMode.NORMAL;
    }

    /**
     * The emoji size in pixels for the mode: the line height of the current text size, doubled for
     * LARGE.
     */
    public int emojiSize(SizeMode sizeMode) {
        // For example, with a text size of 42 px and a line height of 49 px, NORMAL gives 49 and
        // LARGE 98. compactMode gives 42 and 84.
        int size = compactMode ? (int) getTextSize() : getLineHeight();
        // A line height of zero or less, for example before the view is set up, falls back to the
        // text size.
        if (size <= 0)
            size = (int) getTextSize();
        return sizeMode == SizeMode.LARGE ? size * 2 : size;
    }

    public void setTextWithMode(CharSequence text, Transformer transformer, SizeMode sizeMode) {
        original = text;
        SpannableStringBuilder spanned = TextLengthUtils.createSpannable(getContext(), text, 0, emojiSize(sizeMode), false);
        // Markup is applied after the emoji spans and before the transformer, so the transformer
        // sees the styled text.
        if (markup)
            ActivityLauncher.applyMarkup(spanned, true);
        if (transformer != null)
            spanned = transformer.transform(spanned);
        // Calls the superclass directly, so this class's setText does not overwrite original or
        // rebuild the spans.
        super.setText(spanned, BufferType.SPANNABLE);
    }

    /**
     * Shows the markup of the text set from now on.
     */
    public void enableMarkup() {
        markup = true;
    }

    /**
     * Plain setText also draws the emoji, at the normal size.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        // Stored before the early return, so getOriginal matches every path.
        original = text;
        // Before the emoji catalog is loaded (TextLengthUtils.initialize) there is nothing to match.
        if (text == null || text.length() == 0 || (TextLengthUtils.trie.nodes == null && !markup)) {
            super.setText(text, type);
            return;
        }
        // Without the catalog but with markup, a plain copy is made, so the markup still applies.
        SpannableStringBuilder spanned = TextLengthUtils.trie.nodes == null ? new SpannableStringBuilder(text)
                : TextLengthUtils.createSpannable(getContext(), text, 0, emojiSize(SizeMode.NORMAL), false);
        if (markup)
            ActivityLauncher.applyMarkup(spanned, true);
        super.setText(spanned, BufferType.SPANNABLE);
    }

    public String getOriginal() {
        return original == null ? null : original.toString();
    }
}
