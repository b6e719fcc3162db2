/*
 * Text-valued field of type "15". copyWith makes a fresh instance for another context.
 * Serialization writes the context, the type and a zero count, and the iterator constructor
 * consumes only that count token.
 */
package app.form.field;

import contact.ListSerializer;

import java.util.Iterator;

/**
 * System parameter field, type "15"; its value is plain text.
 */
public class SysParamField extends TextField {

    public SysParamField(KeyedValue context) {
        super(context, "15");
    }

    @Override
    public BaseField copyWith(KeyedValue context) {
        return new SysParamField(context);
    }

    @Override
    public void writeTo(ListSerializer serializer) {
        serializer.appendString(context.serialize());
        serializer.appendString(type);
        // Writes a zero argument count, matching the single entry skipped when reading.
        serializer.appendInt(0);
    }

    //region Deserialization
    public SysParamField(KeyedValue context, Iterator<String> iter) {
        super(context, "15");
        iter.next(); // Skip the argument count.
    }
    //endregion
}
