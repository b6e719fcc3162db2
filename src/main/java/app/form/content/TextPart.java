/*
 * Raw element wrapping formatted text: serialize returns the wrapped object's text field as it is,
 * with no list encoding, and isRaw returns true.
 */
package app.form.content;

import app.sync.model.FormattedText;

public class TextPart extends ContentElement {
    public final FormattedText text;

    public TextPart(FormattedText text) {
        super((byte) 32);
        this.text = text;
    }

    @Override
    public boolean isRaw() {
        return true;
    }

    @Override
    public final String serialize() {
        return this.text.text;
    }
}
