/*
 * Collects the distinct display texts of one cell across every form registered under a name and
 * offers them sorted without regard to case. When no form supplies a value, the lines of the cell
 * found by lookupValue are used instead.
 */
package app.form.value.resolver;

import app.form.field.FieldSpec;
import app.form.state.BoundField;
import app.form.state.CellReference;
import app.form.state.FormController;
import app.form.state.FormField;
import app.form.state.RowGroup;
import app.util.TextUtils2;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;

public class SelectionResolver extends ValueResolver {

    public String key; // form name
    public String name; // cell name

    public SelectionResolver(FormController form, FieldSpec value) {
        super(form);
        key = value.name;
        name = value.label;
    }

    @Override
    public boolean isResolvable() {
        // Only both names are checked here; whether any values exist is known only in getValues.
        return key != null && name != null;
    }

    @Override
    public String[] getValues() {
        Set<String> values;
        RowGroup[] lookups = form.getFormsByName().get(key);
        // A form with no cell of that exact name contributes every cell whose name starts with it,
        // such as City1 and City2 for City. The set drops duplicates, so Paris, berlin, Paris
        // yield berlin and Paris after sorting.
        if (lookups != null) { // collect the cell's values from all forms of that name
            values = new LinkedHashSet<>();
            for (RowGroup rg : lookups) {
                for (int j = 0; j < rg.items.length; j++) {
                    FormField lookup = rg.items[j];
                    CellReference cell = lookup.getCellByName(name);
                    if (cell != null) {
                        addValue(values, cell);
                    } else {
                        // take all cells whose names start with the cell name
                        for (String cellName : lookup.getCellNames()) {
                            if (cellName.startsWith(name)) {
                                addValue(values, lookup.cells.get(cellName));
                            }
                        }
                    }
                }
            }
        } else {
            values = Collections.emptySet();
        }
        String[] res = values.toArray(new String[values.size()]);
        if (res.length == 0) { // fall back to the lines of the cell's text
            String tmp = lookupValue(key, name);
            if (tmp != null) {
                Set<String> lines = TextUtils2.splitToSet(tmp, "\n", true, true);
                int size = lines.size();
                if (size > 0) { // not null nor empty
                    res = lines.toArray(new String[size]); // replace values
                }
            }
        }
        // Case-insensitive sorting replaces the collection order for both the form values and the
        // fallback lines.
        Arrays.sort(res, new Comparator<String>() {

            @Override
            public int compare(String o1, String o2) {
                if (o1 == null && o2 == null) {
                    return 0;
                }
                return o1 != null ? o1.compareToIgnoreCase(o2) : o2.compareToIgnoreCase(o1);
            }
        });
        return res;
    }

    /**
     * Blank display texts are skipped so they never appear as choices.
     */
    public final void addValue(Set<String> values, CellReference cell) {
        String value = ((BoundField) cell).getDisplayText();
        if (!TextUtils2.isNullOrEmpty(value)) {
            values.add(value);
        }
    }

}
