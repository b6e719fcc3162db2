/*
 * Text-valued field of type "sysReport". copyWith builds a fresh instance for another context. Its
 * serialized form is the context, the type and a zero count, and the iterator constructor reads
 * back just the count, so both sides must keep that one token.
 */
package app.form.field;

import contact.ListSerializer;

import java.util.Iterator;

/**
 * System setting naming a report, type "sysReport"; its value is plain text.
 */
public class ReportSetting extends TextField {

    public ReportSetting(KeyedValue context) {
        super(context, "sysReport");
    }

    @Override
    public BaseField copyWith(KeyedValue context) {
        return new ReportSetting(context);
    }

    @Override
    public void writeTo(ListSerializer serializer) {
        serializer.appendString(context.serialize());
        serializer.appendString(type);
        // Writes a zero argument count, matching the single entry skipped when reading.
        serializer.appendInt(0);
    }

    //region Deserialization
    public ReportSetting(KeyedValue context, Iterator<String> iter) {
        super(context, "sysReport");
        iter.next(); // Skip the argument count.
    }
    //endregion
}
