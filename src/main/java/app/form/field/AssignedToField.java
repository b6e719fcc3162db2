/*
 * Builds the assigned-to contact field from a flat string array that packs several string groups.
 * Both constructors run the same parse. The first takes the array directly; the iterator one reads
 * it from this.values after the superclass constructor has run. copyWith rebuilds the field from
 * the same values for a new context.
 */
package app.form.field;

import app.token.Token;
import app.util.SortedStringSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AssignedToField extends ContactField implements StringArrayProvider {

    public AssignedToField(KeyedValue context, String[] values) {
        super(context, "assignedTo", values);
        final Set<Token> simpleRefs = new LinkedHashSet<>();
        final SortedStringSet acceptedIds = new SortedStringSet();
        if (values != null && values.length != 0) {
            // values[0] is the group count. For ["2","1","a","2","x","y"] the loop yields [a] at
            // pos 1 and moves pos to 3, then yields [x,y] and ends at pos 6. A non-numeric count
            // throws NumberFormatException, and counts that reach past the array end throw an
            // index exception.
            final int len = Integer.parseInt(values[0]);
            // Split the values into groups, each preceded by its length.
            final List<String[]> tokens = new ArrayList<>(len);
            {
                int pos = 1;
                for (int i = 0; i < len; ++i) {
                    final int valuesLen = Integer.parseInt(values[pos]);
                    int start = pos + 1;
                    final String[] strings = new String[valuesLen];
                    for (int j = 0; j < valuesLen; ++j) {
                        strings[j] = values[start + j];
                    }
                    tokens.add(strings);
                    pos += valuesLen + 1;
                }
            }
            // The first group holds tokens, the second one ids.
            if (tokens.size() > 0) {
                for (String v : tokens.get(0)) {
                    // Text that is not a valid token is added as null.
                    simpleRefs.add(Token.parseTokenOrNull(v));
                }
            }
            if (tokens.size() > 1) {
                acceptedIds.addAll(tokens.get(1));
            }
        }
    }

    @Override
    public BaseField copyWith(KeyedValue context) {
        return new AssignedToField(context, values);
    }

    //region Deserialization
    public AssignedToField(KeyedValue context, Iterator<String> iter) {
        super(context, "assignedTo", iter);
        final String[] values = this.values;
        final Set<Token> simpleRefs = new LinkedHashSet<>();
        final SortedStringSet acceptedIds = new SortedStringSet();
        // Same layout and steps as the array constructor, applied to the deserialized values.
        if (values != null && values.length != 0) {
            final int len = Integer.parseInt(values[0]);
            // Split the values into groups, each preceded by its length.
            final List<String[]> tokens = new ArrayList<>(len);
            {
                int pos = 1;
                for (int i = 0; i < len; ++i) {
                    final int valuesLen = Integer.parseInt(values[pos]);
                    int start = pos + 1;
                    final String[] strings = new String[valuesLen];
                    for (int j = 0; j < valuesLen; ++j) {
                        strings[j] = values[start + j];
                    }
                    tokens.add(strings);
                    pos += valuesLen + 1;
                }
            }
            // The first group holds tokens, the second one ids.
            if (tokens.size() > 0) {
                for (String v : tokens.get(0)) {
                    simpleRefs.add(Token.parseTokenOrNull(v));
                }
            }
            if (tokens.size() > 1) {
                acceptedIds.addAll(tokens.get(1));
            }
        }
    }
    //endregion
}
