/*
 * Builds a JsonObject that maps each parameter name of a column to its FieldSpec name, in the
 * iteration order of column.params.
 */
package app.query.ops;

import app.form.field.FieldDescriptor;
import app.form.field.FieldSpec;
import app.serialization.JsonObject;

import java.util.Map;

/**
 * The field map a web service request carries for one column: each parameter's field name, keyed
 * by the parameter name, in the column's order.
 */
public class RunScriptAction {

    public static JsonObject toDocument(FieldDescriptor column) {
        JsonObject fieldMap = new JsonObject();
        for (Map.Entry<String, FieldSpec> entry : column.params.entrySet()) {
            // The keys come from the map, so each appears once.
            fieldMap.putString(entry.getKey(), entry.getValue().name);
        }
        return fieldMap;
    }
}
