/*
 * Tip field that shows no value of its own; its strings carry display settings, from which the
 * background and text colors are read. Every value conversion returns null. Both constructors end
 * in applyColors. writeTo writes the count and strings that the iterator constructor reads back.
 */
package app.form.field;

import contact.ListSerializer;
import app.util.TextUtils2;
import app.ui.platform.AppLogger;
import app.ui.util.ActivityLauncher;

import java.util.Iterator;
import java.util.Map;

public class TipField extends BaseField implements StringArrayProvider {

    /**
     * Defaults used until some value names a color.
     */
    public int backgroundColor = ActivityLauncher.tipBackgroundColor;
    public int textColor = ActivityLauncher.tipTextColor;
    public static final String[] NO_VALUES = new String[0];
    public final String[] values;

    public TipField(KeyedValue context, String[] values) {
        super(context, TYPE_TIP);
        // A null array is replaced by the shared empty array, so values is never null.
        this.values = values == null ? NO_VALUES : values;
        applyColors();
    }

    @Override
    public String[] getValues() {
        return values;
    }

    public final void applyColors() {
        for (String value : values) {
            // A value that fails to parse is skipped whole, keeping the colors set so far.
            try {
                // Each value is parsed as key-value lines, with keys matched case-insensitively.
                // ForegroundColor and TextColor both set the text color, and a later value
                // overrides an earlier one.
                final Map<String, String> map = TextUtils2.parseLinesToMap(value);
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    String key = entry.getKey();
                    String v = entry.getValue();
                    if (key.equalsIgnoreCase("BackgroundColor")) {
                        backgroundColor = ((AppLogger) ActivityLauncher.jsonLogger).parseColor(v);
                    } else if (key.equalsIgnoreCase("ForegroundColor") || key.equalsIgnoreCase("TextColor")) {
                        textColor = ((AppLogger) ActivityLauncher.jsonLogger).parseColor(v);
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public FieldValue wrapValue(Object rawValue) {
        return null;
    }

    @Override
    public FieldValue parseStrict(String strValue, String[] errorPtr) {
        return null;
    }

    @Override
    public FieldValue fromString(String value) {
        return null;
    }

    @Override
    public String asText(FieldValue value) {
        return null;
    }

    @Override
    public String asPlain(FieldValue value) {
        return null;
    }

    @Override
    public Object asRaw(FieldValue value) {
        return null;
    }

    @Override
    public BaseField copyWith(KeyedValue context) {
        return new TipField(context, values);
    }

    @Override
    public void writeTo(ListSerializer serializer) {
        serializer.appendString(context.serialize());
        serializer.appendString(type);
        // The shared empty array and any other empty array both write a zero count.
        if (values == NO_VALUES) {
            serializer.appendInt(0);
            return;
        }
        serializer.appendInt(values.length);
        for (String value : values) {
            serializer.appendString(value);
        }

    }

    //region Deserialization
    public TipField(KeyedValue context, Iterator<String> iter) {
        super(context, TYPE_TIP);
        final int sz = Integer.parseInt(iter.next());
        // A count of zero or less reads no strings and restores the shared empty array.
        if (sz > 0) {
            this.values = new String[sz];
            for (int i = 0; i < sz; ++i) {
                this.values[i] = iter.next();
            }
        } else {
            this.values = NO_VALUES;
        }
        applyColors();
    }
    //endregion
}
