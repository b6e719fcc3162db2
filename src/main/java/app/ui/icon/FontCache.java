/*
 * Loads icon-font typefaces from assets using the path an IconFont carries and caches them in a
 * static Hashtable shared by all callers. A failed load returns null and is not cached, so the
 * next call tries again.
 */
package app.ui.icon;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class FontCache {

    public static Hashtable<String, Typeface> fontCache = new Hashtable<>();

    public static Typeface getTypeface(Context context, IconFont iconFont) {

        String path = iconFont.fontPath;

        Typeface tf = fontCache.get(path);
        if (tf == null) {
            try {
                tf = Typeface.createFromAsset(context.getAssets(), path);
            } catch (Exception e) {
                return null;
            }
            fontCache.put(path, tf);
        }
        return tf;
    }
}
