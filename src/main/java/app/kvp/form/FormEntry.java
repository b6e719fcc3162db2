/*
 * Holds one form row's key, label, field type, operator, value and option lists; the operator and
 * value are changed in place by the row's listeners.
 */
package app.kvp.form;

import app.form.field.BaseField;
import app.util.Utils;

import java.util.Arrays;

public class FormEntry {

    public final String key;
    public final String label;
    public final BaseField valueType;
    public String operationText;
    public String value;
    public boolean disabled;

    public final String[] options;
    public final String[] suggestions;
    public final String[] pickerOptions;

    public final ValueResolver resolver;

    public FormEntry(
            String key,
            String label,
            BaseField valueType,
            String operationText,
            String value,
            String[] options,
            String[] suggestions,
            String[] pickerOptions,
            ValueResolver resolver) {

        this.key = key;
        this.label = label;
        this.valueType = valueType;
        this.operationText = operationText;
        this.value = value;
        // All three lists are sorted and empty arrays become null, so rows test only for null to
        // hide their buttons.
        this.options = normalizeOptions(options);
        this.suggestions = normalizeOptions(suggestions);
        this.pickerOptions = normalizeOptions(pickerOptions);
        this.resolver = resolver;
    }

    public void setValue(String value) {
        if (!Utils.equalsSafe(this.value, value)) {
            this.value = value;
        }
    }

    public static String[] normalizeOptions(String[] options) {
        // sorts in place; an empty array becomes null
        if (options != null) {
            // Arrays.sort reorders the caller's own array, not a copy.
            Arrays.sort(options);
            if (options.length == 0) {
                options = null;
            }
        }

        return options;
    }
}
