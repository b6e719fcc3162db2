/*
 * Only the U8_4 element exists here; the support library's Element has many more factories.
 */
package android.support.v8.renderscript;

/**
 * Stand-in for the support library's RenderScript Element; delegates to
 * android.renderscript.Element.
 */
public class Element {
    final android.renderscript.Element element;

    Element(android.renderscript.Element element) {
        this.element = element;
    }

    public static Element U8_4(RenderScript rs) {
        return new Element(android.renderscript.Element.U8_4(rs.rs));
    }
}
