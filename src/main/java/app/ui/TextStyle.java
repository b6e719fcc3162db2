package app.ui;

/**
 * Available styles.
 */
public enum TextStyle {

    /**
     * The bold style.
     */
    BOLD('*'),

    /**
     * The strike style.
     */
    STRIKE('~'),

    /**
     * The italic style.
     */
    ITALIC('_'),

    /**
     * The font color.
     */
    TEXT_COLOR('#');

    /**
     * The symbol this style is associated to.
     */
    public final char symbol;

    /**
     * Each style is identified by the single marker char it wraps text with.
     */
    TextStyle(char symbol) {
        this.symbol = symbol;
    }
}
