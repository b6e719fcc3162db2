/*
 * Fixed-type text setting with no arguments of its own. writeTo emits context, type and a zero
 * count, and the iterator constructor reads that count back without using it, which keeps both
 * forms aligned.
 */
package app.form.field;

import contact.ListSerializer;

import java.util.Iterator;

/**
 * System setting holding an enterprise id, type "sysEnterpriseId"; its value is plain text.
 */
public class EnterpriseIdSetting extends TextField {

    public EnterpriseIdSetting(KeyedValue context) {
        super(context, "sysEnterpriseId");
    }

    @Override
    public BaseField copyWith(KeyedValue context) {
        // The copy is rebuilt on the new context and keeps only the fixed type.
        return new EnterpriseIdSetting(context);
    }

    @Override
    public void writeTo(ListSerializer serializer) {
        serializer.appendString(context.serialize());
        serializer.appendString(type);
        // Writes a zero argument count, matching the single entry skipped when reading.
        serializer.appendInt(0);
    }

    //region Deserialization
    public EnterpriseIdSetting(KeyedValue context, Iterator<String> iter) {
        super(context, "sysEnterpriseId");
        iter.next(); // Skip the argument count.
    }
    //endregion
}
