/*
 * Picks a font file for a TextView from a styled weight attribute, loads it from the app's assets
 * and keeps it in a static map keyed by asset path. A successfully loaded font is reused on later
 * calls. The view keeps its current style flags and only the font family changes. A load failure
 * is logged instead of thrown, and the view keeps its existing typeface.
 */
package app.ui.font;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import app.ui.AppLogger;

import java.util.HashMap;
import java.util.Map;

public class FontLoader {

    /**
     * Only successful loads are stored, so a path that failed to load is tried again on the next
     * call.
     */
    public static Map<String, Typeface> fontCache = new HashMap<>();

    /**
     * Use this class to apply font changes in subclasses of {@link android.widget.TextView}
     */
    public static void applyFont(TextView textView,
                                  AttributeSet attrs,
                                  int defStyle,
                                  int[] styleableResource,
                                  int styleableResourceIndex) {
        Context context = textView.getContext();
        final TypedArray array =
                context.obtainStyledAttributes(attrs,
                        styleableResource,
                        defStyle,
                        0);

        if (array != null) {
            // Weight 2 selects bold and 1 selects medium. Any other value selects regular,
            // including 0, which is also the default when the attribute is absent; for example,
            // weight 5 gives the regular file.
            final int weight = array.getInteger(styleableResourceIndex, 0);

            //Set the defaults for all font
            final String fontPath;
            switch (weight) {
                case 2: //Bold
                    fontPath = "fonts/Roboto-Bold.ttf";
                    break;
                case 1://Medium
                    fontPath = "fonts/Roboto-Medium.ttf";
                    break;
                case 0://Regular
                default:
                    fontPath = "fonts/Roboto-Regular.ttf";
                    break;
            }

            Typeface customFont = fontCache.get(fontPath);
            if (customFont == null) {
                try {
                    customFont = Typeface.createFromAsset(context.getAssets(), fontPath);
                } catch (Exception e) {
                    customFont = null;
                }

                if (customFont != null) {
                    fontCache.put(fontPath, customFont);
                }
            }
            // Carrying over the current style keeps a view that is already bold or italic in that
            // style on the new font. With no current typeface, NORMAL is used.
            int typefaceValue = Typeface.NORMAL;
            Typeface currentTypeface = textView.getTypeface();
            if (currentTypeface != null) {
                typefaceValue = currentTypeface.getStyle();
            }
            if (customFont != null) {
                textView.setTypeface(customFont, typefaceValue);
            } else {
                AppLogger.logErrorWithMessage("Could not create a font from asset: %s", fontPath);
            }
            // The TypedArray is recycled only after its last read and on every path where it is
            // non-null.
            array.recycle();
        }
    }
}
