/*
 * Stores a signature as a StringValue, showing a fixed signature label instead of the stored data
 * and returning the raw string as plain text.
 */
package app.form.field;

import app.ui.util.ActivityLauncher;
import contact.ListSerializer;

import java.util.Iterator;

public class SignatureField extends TextField {

    public SignatureField(KeyedValue kind) {
        super(kind, "signature");
    }

    public SignatureField(KeyedValue kind, Iterator<String> iter) {
        super(kind, "signature");
        // Skips the zero count that writeTo emits.
        iter.next();
    }

    @Override
    public String asText(FieldValue fieldValue) {
        // Any non-null value shows the same label, and null shows an empty string.
        return fieldValue != null ? ActivityLauncher.signatureText : "";
    }

    @Override
    public String asPlain(FieldValue fieldValue) {
        StringValue sv = (StringValue) fieldValue;
        return sv.value;
    }

    public BaseField copyWith(KeyedValue newKind) {
        return new SignatureField(newKind);
    }

    @Override
    public void writeTo(ListSerializer ls) {
        ls.appendString(context.serialize());
        ls.appendString(this.type);
        ls.appendInt(0);
    }
}
