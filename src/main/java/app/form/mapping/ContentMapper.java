/*
 * Converts a field list into a JSON array of field descriptions and moves shared value lists out
 * into an OptionRegistry. Each field gets an id, an internal type name and a label. Expression
 * fields add their type and formula text, while fields that supply values get an optionId pointing
 * at a registered list. Passing the same registry across calls lets equal lists from different
 * fields share one id.
 */
package app.form.mapping;

import app.form.field.BaseField;
import app.form.field.ChoiceField;
import app.form.field.ExpressionField;
import app.form.field.FieldList;
import app.form.field.LookupField;
import app.form.field.Marker;
import app.form.field.StringArrayProvider;
import app.serialization.JsonArray;
import app.serialization.JsonObject;
import app.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContentMapper extends FieldTypes {

    public static class OptionRegistry {
        public List<OptionValues> options;

        public OptionRegistry() {
            this.options = new ArrayList<>();
        }

        // Reuses the id of an already registered equal option list, otherwise registers the new one.
        public void addOption(JsonObject obj, String[] values) {
            String optionId;
            OptionValues option = new OptionValues(values);
            List<OptionValues> list = this.options;
            Iterator<OptionValues> it = list.iterator();
            while (true) {
                if (!it.hasNext()) {
                    optionId = null;
                    break;
                }
                OptionValues opt1 = it.next();
                boolean found = false;
                // Length and cached hash filter out candidates cheaply; only then are the values
                // compared element by element, so lists whose hashes collide are still told apart.
                if (opt1.values.length == option.values.length && opt1.computeHash() == option.computeHash()) {
                    found = true;
                    int i = 0;
                    while (true) {
                        if (i >= opt1.values.length) {
                            break;
                        } else if (!Utils.equalsSafe((Object) opt1.values[i], (Object) option.values[i])) {
                            found = false;
                            break;
                        } else {
                            i++;
                        }
                    }
                }
                if (found) {
                    optionId = opt1.optionId;
                    break;
                }
            }
            if (optionId == null) {
                this.options.add(option);
                // Ids are the list size after adding, so the first registered list gets "1", the
                // second "2", and so on.
                optionId = String.valueOf(this.options.size());
                option.optionId = optionId;
            }
            // The object receives only the id, never the values themselves.
            obj.put("optionId", optionId);
        }
    }

    public static class OptionValues {
        /**
         * Null until computeHash first runs; the values array must not change afterwards, or the
         * cached hash goes stale.
         */
        public Integer cachedHash;
        public String optionId;
        public String[] values;

        public OptionValues(String[] values) {
            this.values = values;
        }

        public final int computeHash() {
            if (this.cachedHash == null) {
                this.cachedHash = 0;
                for (String str : this.values) {
                    // Sum of each string's hash times 13, with nulls counting as 0; for example
                    // {"a","b"} gives 97*13 + 98*13 = 2535. The order of the values does not
                    // change the sum.
                    this.cachedHash = Integer.valueOf(this.cachedHash.intValue() + ((str == null ? 0 : str.hashCode()) * 13));
                }
            }
            return this.cachedHash.intValue();
        }
    }

    public static JsonArray toFieldList(OptionRegistry optionRegistry, FieldList fieldList) {
        // A null list yields null rather than an empty array.
        if (fieldList == null) {
            return null;
        }
        JsonArray array = new JsonArray();
        for (int i = 0; i < fieldList.fields.length; i++) {
            BaseField field = fieldList.fields[i];
            // For type "-1" the field is cast to ChoiceField and its label is used as the type
            // instead.
            String fieldType = field.type.equals("-1") ? ((ChoiceField) field).label : field.type;
            String typeName = toInternalName(fieldType);
            JsonObject obj = new JsonObject();
            obj.put("id", field.context.key);
            obj.put("type", typeName);
            obj.put("label", field.context.value);
            // The "expr" check uses the raw type, before any name mapping.
            if (fieldType.equals("expr")) {
                ExpressionField expField = (ExpressionField) field;
                obj.put("exprType", toInternalName(expField.getTypeName()));
                obj.put("exprText", expField.getFormulaText());
            } else if (field instanceof StringArrayProvider) {
                optionRegistry.addOption(obj, ((StringArrayProvider) field).getValues());
            } else if (field instanceof Marker) {
                optionRegistry.addOption(obj, ((LookupField) field).getLookup().lines);
            }
            array.json.add(obj.json);
        }
        return array;
    }
}
