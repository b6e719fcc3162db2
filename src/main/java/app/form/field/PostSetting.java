/*
 * Text-valued field of type "sysPost" that copies itself to a new context and round-trips through
 * a list serializer. writeTo emits the context, the type and a zero count, and the iterator
 * constructor consumes only that count token.
 */
package app.form.field;

import contact.ListSerializer;

import java.util.Iterator;

/**
 * System setting naming a post, type "sysPost"; its value is plain text.
 */
public class PostSetting extends TextField {

    public PostSetting(KeyedValue context) {
        super(context, "sysPost");
    }

    @Override
    public BaseField copyWith(KeyedValue context) {
        return new PostSetting(context);
    }

    @Override
    public void writeTo(ListSerializer serializer) {
        serializer.appendString(context.serialize());
        serializer.appendString(type);
        // Writes a zero argument count, matching the single entry skipped when reading.
        serializer.appendInt(0);
    }

    //region Deserialization
    public PostSetting(KeyedValue context, Iterator<String> iter) {
        super(context, "sysPost");
        iter.next(); // Skip the argument count.
    }
    //endregion
}
