/*
 * Offers the trimmed lines of one cell's text, found by form name and cell name, as choices.
 * isResolvable does the lookup and stores the lines, so getValues returns nothing until
 * isResolvable has run.
 */
package app.form.value.resolver;

import app.form.field.FieldSpec;
import app.form.state.FormController;
import app.util.TextUtils2;

/**
 * handles mapping definitions with multiline text as a set of possible values.
 */
public class LinesResolver extends ValueResolver {

    public String key;
    public String name;
    public String[] lines;

    public LinesResolver(FormController form, FieldSpec value) {
        super(form);
        key = value.name;
        name = value.label;
    }

    @Override
    public boolean isResolvable() {
        String value;
        if (key != null && name != null && (value = lookupValue(key, name)) != null) {
            lines = TextUtils2.splitTrimmed(value, "\n");
            return lines.length > 0;
        }
        return false;
    }

    @Override
    public String[] getValues() {
        return lines;
    }
}
