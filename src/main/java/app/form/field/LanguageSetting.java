/*
 * Text setting of fixed type with no arguments. The write side appends a zero count after context
 * and type, and the reading constructor skips exactly that one entry.
 */
package app.form.field;

import contact.ListSerializer;

import java.util.Iterator;

/**
 * System setting holding a language, type "sysLang"; its value is plain text.
 */
public class LanguageSetting extends TextField {

    public LanguageSetting(KeyedValue context) {
        super(context, "sysLang");
    }

    @Override
    public BaseField copyWith(KeyedValue context) {
        // Copying only rebinds the context; the type stays "sysLang".
        return new LanguageSetting(context);
    }

    @Override
    public void writeTo(ListSerializer serializer) {
        serializer.appendString(context.serialize());
        serializer.appendString(type);
        // Writes a zero argument count, matching the single entry skipped when reading.
        serializer.appendInt(0);
    }

    //region Deserialization
    public LanguageSetting(KeyedValue context, Iterator<String> iter) {
        super(context, "sysLang");
        iter.next(); // Skip the argument count.
    }
    //endregion
}
