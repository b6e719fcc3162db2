/*
 * Lookup contract for defaults, normalized names, field definitions and allowed values by
 * attribute name; FormField implements the nested extension.
 */
package app.form.state;

import app.form.field.BaseField;

import java.util.Set;

public interface FieldProvider {
    Object getDefault(String attributeName);
    String normalize(String attributeName);
    BaseField getAttribute(String attributeName);

    Set<String> getAllowedValues(String attributeName);

    public interface ExtendedFieldProvider extends FieldProvider {}
}
