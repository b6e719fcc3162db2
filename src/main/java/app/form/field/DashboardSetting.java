/*
 * Text setting whose definition carries no arguments. writeTo emits context, type and a zero
 * count, and the reading constructor consumes that one count without using it, so the saved and
 * read forms line up.
 */
package app.form.field;

import contact.ListSerializer;

import java.util.Iterator;

/**
 * System setting naming a dashboard, type "sysDashboard"; its value is plain text.
 */
public class DashboardSetting extends TextField {

    public DashboardSetting(KeyedValue context) {
        super(context, "sysDashboard");
    }

    @Override
    public BaseField copyWith(KeyedValue context) {
        // A copy keeps the fixed type; only the context changes.
        return new DashboardSetting(context);
    }

    @Override
    public void writeTo(ListSerializer serializer) {
        serializer.appendString(context.serialize());
        serializer.appendString(type);
        // Writes a zero argument count, matching the single entry skipped when reading.
        serializer.appendInt(0);
    }

    //region Deserialization
    public DashboardSetting(KeyedValue context, Iterator<String> iter) {
        super(context, "sysDashboard");
        iter.next(); // Skip the argument count.
    }
    //endregion
}
