/*
 * Collects text in a StringBuilder. The append methods return this for chaining, appendEscaped
 * routes text through TextUtils2.appendHeading, and build returns the contents without clearing
 * them.
 */
package app.util;

public class TextBuilder {
    public StringBuilder builder = new StringBuilder();

    public TextBuilder append(String text) {
        builder.append(text);
        return this;
    }

    public void appendEscaped(String text) {
        StringBuilder aux = new StringBuilder();
        TextUtils2.appendHeading(aux, text);
        builder.append(aux.toString());
    }

    public TextBuilder append(Object object) {
        // A null object appends the text null.
        String text = String.valueOf(object);
        builder.append(text);
        return this;
    }

    public String build() {
        return builder.toString();
    }
}
