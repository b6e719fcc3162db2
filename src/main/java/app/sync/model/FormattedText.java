/*
 * Converts the markup once, at construction, through ActivityLauncher.toSpannable with its flag
 * set to true; the CharSequence methods then read from that result, and toString gives a plain
 * copy of it.
 */
package app.sync.model;

import app.ui.util.ActivityLauncher;

/**
 * A text with its *bold*, _italic_ and ~strike~ markup applied. As a CharSequence it reads as the
 * marked-up text without the marker characters.
 */
public class FormattedText implements CharSequence {
    // The text as given, markers included; may be null.
    public final String text;
    /**
     * The styled form the CharSequence methods read from; its indexes count shown characters, so
     * they differ from those of text wherever markers were removed.
     */
    public final CharSequence spannable;
    // The shown text as a plain string, without markers or spans.
    public final String plainText;

    public FormattedText(String text) {
        this.text = text;
        this.spannable = ActivityLauncher.toSpannable(text, true);
        // Computed once, so toString returns the same unstyled string on every call.
        this.plainText = spannable.toString();
    }

    @Override
    public int length() {
        return spannable.length();
    }

    @Override
    public char charAt(int index) {
        return spannable.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return spannable.subSequence(start, end);
    }

    @Override
    public String toString() {
        return plainText;
    }
}
