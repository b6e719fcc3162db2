/*
 * Base for content elements: a fixed byte tag per type, leaf and raw flags that default to false,
 * and serialize.
 */
package app.form.content;

public abstract class ContentElement {
    public final byte tag;

    public boolean isLeaf() {
        return false;
    }

    public boolean isRaw() {
        return false;
    }

    public abstract String serialize();

    public ContentElement(byte tag) {
        this.tag = tag;
    }
}
