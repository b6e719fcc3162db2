/*
 * Thin wrappers over StringBuilder and Context.getString; none of them keeps state, and parts are
 * always joined in the order given, with no separator.
 */
package app.util;

import android.content.Context;

/**
 * Small string-building helpers. A null part is appended as "null", as StringBuilder does.
 */
public class StringUtils {

    public static StringBuilder newBuilder(String text) {
        // A null text throws NullPointerException here, unlike append.
        return new StringBuilder(text);
    }

    // Starts a builder with the parts in order, so ("a", "/") gives "a/".
    public static StringBuilder builderOf(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        return builder;
    }

    public static String concat(String... parts) {
        // For example, ("a", "b", "c") gives "abc".
        return builderOf(parts).toString();
    }

    // A label followed by a value, as in ("ViewType = ", 3) giving "ViewType = 3".
    public static String format(String prefix, Object value) {
        return new StringBuilder(prefix).append(value).toString();
    }

    /**
     * Appends to the builder passed in, straight after what it already holds.
     */
    public static void appendColumn(StringBuilder builder, String... parts) {
        for (String part : parts) {
            builder.append(part);
        }
    }

    // The resource text, formatted with args when any are given.
    public static String getString(Context context, int resId, Object... args) {
        // Without args the text comes back as stored, so a % in it is not read as a format sign;
        // with args it goes through String.format rules.
        return args.length == 0 ? context.getString(resId) : context.getString(resId, args);
    }
}
