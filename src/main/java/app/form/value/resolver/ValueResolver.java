/*
 * Base for resolvers that build choice lists from other forms' cells, holding the FormController
 * they search. resolveValues is the entry point: it picks a resolver by field type name and checks
 * isResolvable before calling getValues. Unknown types, null results and exceptions all become an
 * empty array, and exceptions are also logged.
 */
package app.form.value.resolver;

import app.form.field.FieldSpec;
import app.form.state.BoundField;
import app.form.state.CellReference;
import app.form.state.FormController;
import app.form.state.FormField;
import app.ui.AppLogger;
import app.util.ArrayUtils;

/**
 * resolving entries, e.g. look up forms for reference or referenced data.
 */
public abstract class ValueResolver {
    public final FormController form;

    public ValueResolver(FormController form) {
        this.form = form;
    }

    /**
     * Looks up the trimmed text of the named cell in the named form; null if missing or blank.
     */
    public String lookupValue(String formName, String cellName) {
        // The form is found by name and the cell by exact key in its cells map; the display text
        // is returned, not the raw value.
        FormField form = this.form.findFormByName(formName);
        if (form != null) {
            CellReference cell = form.cells.get(cellName);
            if (cell != null) {
                String value = ((BoundField) cell).getDisplayText();
                if (value != null && (value = value.trim()).length() > 0) {
                    // not null nor empty
                    return value;
                }
            }
        }
        return null;
    }

    public static String[] resolveValues(FormController form, final String typeName,
            FieldSpec value) {
        ValueResolver resolver = null;
        try {
            // Types 10 and 3 share the selection lookup; any other type name leaves resolver null.
            switch (typeName) {
            case "10":
            case "3":
                resolver = new SelectionResolver(form, value);
                break;
            case "date2":
                resolver = new RelativeDateResolver(form, value);
                break;
            case "mapping":
                resolver = new LinesResolver(form, value);
                break;
            }
            if (resolver != null && resolver.isResolvable()) {
                String[] values = resolver.getValues();
                if (values != null) {
                    return values;
                }
            }
        } catch (Exception ex) {
            AppLogger.logIgnored(ex);
        }
        return ArrayUtils.EMPTY_STRINGS;
    }

    public abstract boolean isResolvable();

    public abstract String[] getValues();
}
