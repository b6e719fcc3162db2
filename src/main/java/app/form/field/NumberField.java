/*
 * Field type "1" holding whole numbers as LongValue; it converts raw objects, strict input and
 * stored text to that value.
 */
package app.form.field;

import app.ui.util.ActivityLauncher;

public class NumberField extends BaseField {

    public NumberField(KeyedValue context) {
        super(context, "1");
    }

    @Override
    public FieldValue wrapValue(Object rawValue) {
        return new LongValue(toLong(rawValue));
    }

    @Override
    public FieldValue parseStrict(String strValue, String[] errorPtr) {
        try {
            return new LongValue(Long.parseLong(strValue));
        } catch (Exception ex) {
            errorPtr[0] = ActivityLauncher.invalidValueText;
            return null;
        }
    }

    @Override
    public FieldValue fromString(String value) {
        return new LongValue(value);
    }

    @Override
    public String asText(FieldValue value) {
        return ((LongValue) value).toString();
    }

    @Override
    public String asPlain(FieldValue value) {
        return value.toString();
    }

    @Override
    public Object asRaw(FieldValue value) {
        return ((LongValue) value).value;
    }

    @Override
    public BaseField copyWith(KeyedValue context) {
        return new NumberField(context);
    }
}
