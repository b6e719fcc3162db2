/*
 * Calls the channel browse endpoint and passes the raw reply to a host screen that implements
 * BrowseChannelListener; other screens get nothing. The nested serializable classes describe a
 * form as named rows of labelled fields. FormIndex turns one form into a FieldList plus lookup
 * maps keyed by "row/label", and serves them through the FieldProvider methods. All of its maps
 * are filled in the constructor, so lookups are only meaningful after it returns.
 */
package app.chat.forward;

import android.content.Intent;

import app.form.field.BaseField;
import app.form.field.KeyedValue;
import app.form.field.FieldList;
import app.form.state.FieldProvider;
import app.util.TextUtils2;
import com.google.gson.annotations.SerializedName;
import contact.DataInput;
import contact.ListSerializer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BrowseChannel extends ApiRequest {

    public BrowseChannel() {
        super("v1/browseChannel");
    }

    @Override
    public void handle(Intent i, DataInput in) {
        if (this.callback instanceof BrowseChannelListener) {
            ((BrowseChannelListener) this.callback).deliver(this, i, in);
        }
    }

    public interface BrowseChannelListener {
        void deliver(BrowseChannel r, Intent i, DataInput in);
    }

    public static class FormField implements Serializable {
        @SerializedName("label")
        public String label;

        @SerializedName("fieldOption")
        public String fieldOption;

        @SerializedName("fieldType")
        public String fieldType;
    }

    public static class FormRow implements Serializable {

        @SerializedName("rowName")
        public String rowName;

        @SerializedName("unitFields")
        public List<FormField> unitFields;
    }

    public static class FormData implements Serializable {

        @SerializedName("formName")
        public String formName;

        @SerializedName("unitRows")
        public List<FormRow> unitRows;

        @Override
        public String toString() {
            return this.formName;
        }
    }

    public static class FormIndex implements FieldProvider {

        /**
         * Maps each row-qualified key to the name normalize returns: the bare label when only one
         * key carries that label, otherwise the full key.
         */
        public final Map<String, String> aliasByKey = new LinkedHashMap();
        /**
         * Position in store.fields for each key that addField accepted; keys() reads this map, so
         * rejected fields stay hidden from callers.
         */
        public final Map<String, Integer> indexByKey = new LinkedHashMap();
        public final String formName;
        public final FieldList store = new FieldList();
        /**
         * Allowed values per accepted key, kept in option order with duplicates dropped.
         */
        public final Map<String, Set<String>> valuesByKey = new LinkedHashMap();

        public FormIndex(FormData data) {
            this.formName = data.formName;


            // Pass 1 — collect fields by row-qualified key and group keys by label
            Map<String, String> labelByKey = new LinkedHashMap<>();
            Map<String, FormField> fieldByKey = new LinkedHashMap<>();
            Map<String, List<String>> keysByLabel = new HashMap<String, List<String>>();

            for (FormRow row : data.unitRows) {
                for (FormField unit : row.unitFields) {
                    // Commas in the parsed label become underscores, so a label "a,b" is stored
                    // and keyed as "a_b".
                    String friendlyLabel = KeyedValue.parse(unit.label)
                            .value
                            .replace(',', '_');

                    // Fields with a null or empty label are skipped and appear in no map.
                    if (TextUtils2.isNullOrEmpty(friendlyLabel)) continue;

                    String key = row.rowName + "/" + friendlyLabel;
                    labelByKey.put(key, friendlyLabel);
                    fieldByKey.put(key, unit);

                    // The same key can be added twice when one row repeats a label; the later
                    // field then wins in fieldByKey, and the list size of 2 makes that label count
                    // as not unique.
                    List<String> keys = keysByLabel.get(friendlyLabel);
                    if (keys == null) {
                        keys = new LinkedList<>();
                        keysByLabel.put(friendlyLabel, keys);
                    }
                    keys.add(key);
                }
            }

            // Pass 2 — build alias map
            for (Map.Entry<String, List<String>> entry : keysByLabel.entrySet()) {
                String label = entry.getKey();
                List<String> keys = entry.getValue();
                // Example: "Email" in rows "Home" and "Work" gives two keys, so each aliases to
                // itself ("Home/Email", "Work/Email"); "Phone" found only in "Home" aliases to
                // plain "Phone".
                boolean isUnique = keys.size() == 1;

                for (String key : keys) {
                    aliasByKey.put(key, isUnique ? label : key);
                }
            }

            // Pass 3 — build store and indexes
            for (Map.Entry<String, FormField> pair : fieldByKey.entrySet()) {
                String key = pair.getKey();
                FormField unit = pair.getValue();
                String cleanLabel = labelByKey.get(key);

                String[] allowedValues;
                String fieldOption = unit.fieldOption;
                if (fieldOption == null) {
                    allowedValues = new String[0];
                } else {
                    Iterator<String> it = ListSerializer.parseIterator(fieldOption);
                    // The first token is the count and must parse as an integer. Example: tokens
                    // 3, Red, Green, Blue give three values; a count larger than the tokens left
                    // stops at the last token, and tokens past the count are ignored.
                    int count = Integer.parseInt(it.next());
                    List<String> parsedValues = new ArrayList<>();
                    for (int j = 0; j < count && it.hasNext(); j++) {
                        parsedValues.add(it.next());
                    }
                    allowedValues = parsedValues.toArray(new String[0]);
                }
                String fieldType = unit.fieldType;

                // Read before the add, so when the array grows by one this length is the new
                // field's index.
                int indexBefore = this.store.fields.length;
                this.store.addField(new KeyedValue(key, cleanLabel), fieldType, allowedValues);

                // Guard against any field that store.addField silently rejected
                if (indexBefore == this.store.fields.length) continue;

                this.indexByKey.put(key, indexBefore);

                Set<String> values = new LinkedHashSet<>(allowedValues.length);
                values.addAll(Arrays.asList(allowedValues));
                this.valuesByKey.put(key, values);
            }
        }

        @Override
        public Set<String> getAllowedValues(String k) {
            // Returns null for a key that was skipped or rejected.
            return this.valuesByKey.get(k);
        }

        @Override
        public Object getDefault(String k) {
            return null;
        }

        @Override
        public BaseField getAttribute(String k) {
            // Only keys from keys() are valid; any other key makes get return null and the
            // unboxing throws NullPointerException.
            return this.store.fields[indexByKey.get(k).intValue()];
        }

        @Override
        public String normalize(String k) {
            // Gives null for keys skipped because their label was empty.
            return this.aliasByKey.get(k);
        }

        /**
         * Live key view in the order fields first appeared in the form, row by row.
         */
        public Set<String> keys() {
            return this.indexByKey.keySet();
        }
    }
}
