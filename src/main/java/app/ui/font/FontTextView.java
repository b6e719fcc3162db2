/*
 * A support-library TextView that applies the app's text font in every constructor through
 * FontLoader, in the same way as FontEditText. It also offers helpers that switch the style of
 * that font at runtime.
 */
package app.ui.font;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import app.ui.ResourceIds;

public class FontTextView extends AppCompatTextView {

    public FontTextView(Context context) {
        super(context);
        initTypeface(null, 0);
    }

    /**
     * Declared final so subclasses cannot override it while the constructors are calling it.
     */
    public final void initTypeface(AttributeSet attributeSet, int defStyle) {
        FontLoader.applyFont(this, attributeSet, defStyle,
                ResourceIds.TypefaceText, 0);
    }

    public FontTextView(Context context, AttributeSet attr) {
        super(context, attr);
        initTypeface(attr, 0);
    }

    public FontTextView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        initTypeface(attr, defStyle);
    }

    /**
     * Passing the current typeface as the family keeps the custom font and only changes the style
     * flags.
     */
    public void useItalicStyle() {
        setTypeface(getTypeface(), Typeface.ITALIC);
    }
    public void useBoldStyle() {
        setTypeface(getTypeface(), Typeface.BOLD);
    }
    public void useNormalStyle() {
        // Typeface.create derives a normal-style variant of the current family. A view that was
        // made bold or italic therefore returns to plain while keeping its custom font.
        setTypeface(Typeface.create(getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
    }
}
