package app.form.field;

import contact.ListSerializer;
import app.util.DateUtils2;
import app.util.SortedStringSet;
import app.ui.util.ActivityLauncher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stores one or more dates as text; each item is read as epoch milliseconds.
 */
public class MultiDateField extends TextField {

    public MultiDateField(KeyedValue context) {
        super(context, "multiDate");
    }

    @Override
    public String asText(FieldValue value) {
        // MultiDate fields can either be a single date or a list of dates.
        final String s = ((StringValue) value).value;
        // Every item must parse as a long, or this throws NumberFormatException.
        final String[] sortedItems = new SortedStringSet(s).items;
        final List<Long> milisList = new ArrayList<>(sortedItems.length);
        for (String item : sortedItems) {
            milisList.add(Long.valueOf(item));
        }
        final int sz = milisList.size();
        // Zero dates also take the count branch and show "0" with the label.
        if (sz == 1) {
            // One date: show it in the display format.
            return DateUtils2.formatShortDate(milisList.get(0));
        } else {
            // Group of dates: show the total number.
            return sz + " " + ActivityLauncher.datesText;
        }
    }

    @Override
    public String asPlain(FieldValue value) {
        return ((StringValue) value).value;
    }

    @Override
    public BaseField copyWith(KeyedValue context) {
        return new MultiDateField(context);
    }

    @Override
    public FieldValue parseStrict(String strValue, String[] errorPtr) {
        return new StringValue(strValue);
    }

    @Override
    public void writeTo(ListSerializer serializer) {
        serializer.appendString(context.serialize());
        // Writes an argument count of zero, matching the single skipped entry in the deserializing
        // constructor.
        serializer.appendString(type);
        serializer.appendInt(0);
    }

    //region Deserialization
    public MultiDateField(KeyedValue context, Iterator<String> iter) {
        super(context, "multiDate");
        iter.next(); // Skip the argument count.
    }
    //endregion
}
