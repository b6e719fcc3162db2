/*
 * Parses an icon description string and extracts the glyph text to draw. A prefix, checked
 * case-insensitively, selects one of three formats. getGlyphCode returns null when a recognised
 * format has no usable code, and an empty string when no prefix matches. A null source is stored
 * as empty, so the prefix checks do not receive null from the constructor.
 */
package app.ui.icon;

public class IconSpec {
    public String source;

    public IconSpec(String source) {
        super();
        if (source == null)
            source = "";
        this.source = source;
    }

    public String getGlyphCode() {
        String str = null;

        if (isFontAwesomeIcon()) {

            if (isFontAwesomeIcon()) {
                str = source.replace("fontawesome", "");
                str = str.trim();
                // Only the text after the first "</i>" is kept; its first space-separated word is
                // the code. A source without "<i class" or "</i>" gives null.
                if (str.startsWith("<i class") && str.contains("</i>")) {
                    str = str.substring(str.indexOf("</i>"));
                    str = str.replace("</i>", "").trim();
                    // For example, the remainder "f007 extra" yields the code "f007".
                    String[] cs = str.split(" ", 2);
                    str = null;
                    if (cs.length > 0) {
                        str = cs[0];
                    }
                } else {
                    str = null;
                }
            }
        } else if (isMaterialIcon()) {
            if (isMaterialIcon()) {
                str = source.replace("material", "");
                str = str.trim();
                // The code is the second space-separated word. A one-word remainder gives null,
                // and a double space gives an empty string because split(" ") keeps empty parts.
                String[] cs = str.split(" ");
                str = null;
                if (cs.length >= 2) {
                    str = cs[1];
                }
            }
        } else if (isAlphabetIcon()) {
            if (isAlphabetIcon()) {
                str = source.replace("alphabet", "");
                str = str.trim();
                // Builds initials from the first letter of the first word and the first letter of
                // the rest. For example, "alphabet Red Blue" gives "RB" and "alphabet Red" gives
                // "R". An empty remainder gives null, and two spaces between words make the second
                // character a space.
                String[] cs = str.split(" ", 2);
                str = null;
                if (cs.length > 0 && !cs[0].isEmpty()) {
                    if (cs.length == 1) {
                        str = String.valueOf(cs[0].charAt(0));
                    } else {
                        str = String.valueOf(cs[0].charAt(0)) + cs[1].charAt(0);
                    }
                }
            }
        } else {
            str = "";
        }

        return str;
    }

    public boolean isMaterialIcon() {
        return source.toLowerCase().startsWith("material");
    }

    public boolean isFontAwesomeIcon() {
        return source.toLowerCase().startsWith("fontawesome");
    }

    public boolean isAlphabetIcon() {
        return source.toLowerCase().startsWith("alphabet");
    }
}
