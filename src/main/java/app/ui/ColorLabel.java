/*
 * Serializable pair of a color Token and a text label, with value equality over both fields and a
 * static helper that extracts the colors.
 */
package app.ui;

import java.io.Serializable;

import app.token.Token;
import app.util.Utils;

public class ColorLabel implements Serializable {

    public Token color;
    public String label;

    public ColorLabel(Token color, String label) {
        this.color = color;
        this.label = label;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal labels hash alike.
        return Utils.hashAll(new Object[]{color, label});
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ColorLabel))
            return false;
        ColorLabel other = (ColorLabel)obj;
        return Token.equalsNullSafe(color, other.color) &&
                Utils.equalsSafe((Object) label, (Object) other.label);
    }

    /**
     * Keeps order, so colors[i] is colorLabels[i].color. A null array gives null, and each element
     * must be non-null.
     */
    public static Token[] toColors(ColorLabel[] colorLabels) {
        if (colorLabels == null)
            return null;
        Token[] colors = new Token[colorLabels.length];
        for (int i = 0; i < colorLabels.length; i++) {
            ColorLabel item = colorLabels[i];
            colors[i] = item.color;
        }
        return colors;
    }
}
