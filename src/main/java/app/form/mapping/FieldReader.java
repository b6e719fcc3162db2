/*
 * Reads field descriptions with id, label, type and optionId keys and rebuilds a FieldList,
 * turning type names back into ids. Option values are looked up in the parent object under each
 * field's optionId.
 */
package app.form.mapping;

import app.util.StringUtils;
import app.form.field.FieldList;
import app.form.field.KeyedValue;
import app.serialization.JsonArray;
import app.serialization.JsonObject;
import app.util.ByteStringMap;

public class FieldReader extends FieldTypes {
    public static FieldList fromJson(JsonArray array, JsonObject parent) {
        FieldList fieldList = new FieldList();
        for (int i = 0; i < array.size(); i++) {
            JsonObject object = array.getObject(i);
            String id = readTrimmed(object, "id");
            String label = readTrimmed(object, "label");
            String type = readTrimmed(object, "type");
            String optionId = readTrimmed(object, "optionId");
            String fieldType = toExternalName(type);
            // toExternalName falls back to its input, so this is reached only when type is missing
            // or null.
            if (fieldType == null) {
                throw new RuntimeException(StringUtils.format("Missing fieldType = ", type));
            }
            String[] value;
            if (fieldType.equals("expr")) {
                String exprType = toExternalName(readTrimmed(object, "exprType"));
                String exprText = readTrimmed(object, "exprText");
                // Expression fields get a single value: exprType under byte key 1 and exprText
                // under key 2, encoded into one string.
                ByteStringMap packager = new ByteStringMap();
                packager.putValue((byte) 1, exprType);
                packager.putValue((byte) 2, exprText);
                value = new String[]{packager.encode()};
            } else if (optionId == null) {
                value = null;
            } else {
                // An optionId that is absent from the parent leaves the field without values
                // instead of failing.
                JsonArray optionValues = readArray(parent, optionId);
                if (optionValues == null) {
                    value = null;
                } else {
                    value = new String[optionValues.size()];
                    for (int j = 0; j < value.length; j++) {
                        value[j] = optionValues.getString(j);
                    }
                }
            }
            fieldList.append(FieldList.createField(new KeyedValue(id, label), fieldType, value));
        }
        return fieldList;
    }
}
