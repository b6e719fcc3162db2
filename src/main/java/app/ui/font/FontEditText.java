/*
 * An EditText that applies the app's text font as it is created. Each constructor runs the
 * superclass first and then initTypeface, which passes the XML attributes and default style to
 * FontLoader.applyFont with index 0 for the weight attribute.
 */
package app.ui.font;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import app.ui.ResourceIds;

public class FontEditText extends EditText {

    public FontEditText(Context context) {
        super(context);
        initTypeface(null, 0);
    }

    /**
     * Being final, this cannot be overridden by a subclass, which matters because the constructors
     * call it before any subclass fields are set.
     */
    public final void initTypeface(AttributeSet attrs, int defStyle) {
       FontLoader.applyFont(this, attrs, defStyle,
               ResourceIds.TypefaceText, 0);
    }

    public FontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeface(attrs, 0);
    }

    public FontEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTypeface(attrs, defStyle);
    }
}
