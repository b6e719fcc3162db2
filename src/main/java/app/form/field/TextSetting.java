/*
 * Text-valued field of type "sysText". copyWith makes a fresh instance for another context.
 * Serialization writes the context, the type and a zero count, and the iterator constructor
 * consumes only that count token.
 */
package app.form.field;

import contact.ListSerializer;

import java.util.Iterator;

/**
 * System text setting, type "sysText"; its value is plain text.
 */
public class TextSetting extends TextField {

    public TextSetting(KeyedValue context) {
        super(context, "sysText");
    }

    @Override
    public BaseField copyWith(KeyedValue context) {
        return new TextSetting(context);
    }

    @Override
    public void writeTo(ListSerializer serializer) {
        serializer.appendString(context.serialize());
        serializer.appendString(type);
        // Writes a zero argument count, matching the single entry skipped when reading.
        serializer.appendInt(0);
    }

    //region Deserialization
    public TextSetting(KeyedValue context, Iterator<String> iter) {
        super(context, "sysText");
        iter.next(); // Skip the argument count.
    }
    //endregion
}
