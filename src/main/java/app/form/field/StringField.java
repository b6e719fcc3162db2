/*
 * Plain text field of type "17" that wraps any string unchanged, so strict parsing never fails or
 * sets an error.
 */
package app.form.field;

import contact.ListSerializer;

import java.util.Iterator;

public class StringField extends TextField {

    public StringField(KeyedValue context) {
        super(context, "17");
    }

    @Override
    public String asText(FieldValue value) {
        return ((StringValue) value).value;
    }

    @Override
    public BaseField copyWith(KeyedValue context) {
        return new StringField(context);
    }

    @Override
    public FieldValue parseStrict(String strValue, String[] errorPtr) {
        return new StringValue(strValue);
    }

    @Override
    public void writeTo(ListSerializer serializer) {
        serializer.appendString(context.serialize());
        serializer.appendString(type);
        serializer.appendInt(0);
    }

    //region Deserialization
    public StringField(KeyedValue context, Iterator<String> iter) {
        super(context, "17");
        iter.next(); // Skip the argument count.
    }
    //endregion
}
