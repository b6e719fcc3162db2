/*
 * Stores a document reference as its serialized text in a StringValue and rebuilds a ReferencePart
 * from that text when it is shown or returned. parseStrict accepts only text that ReferencePart
 * can read, and it stores the part's reserialized form. asText shows the part's first value, while
 * asPlain and asRaw return the stored text unchanged.
 */
package app.form.field;

import app.form.content.ContentPart;
import app.form.content.ReferencePart;
import app.ui.util.ActivityLauncher;
import contact.ListSerializer;

import java.util.Iterator;

public class DocumentField extends BaseField {

    public DocumentField(KeyedValue kind) {
        super(kind, "document");
    }

    public DocumentField(KeyedValue kind, Iterator<String> iter) {
        super(kind, "document");
        // Skips the one settings token that writeTo emits as a zero count.
        iter.next();
    }

    public String asText(FieldValue fieldValue) {
        StringValue sv = (StringValue) fieldValue;
        ReferencePart r = new ReferencePart(ListSerializer.parseIterator(sv.value));
        return r.firstValue;
    }

    public FieldValue parseStrict(final String s, final String[] errorKeys) {
        try {
            ContentPart t = new ReferencePart(ListSerializer.parseIterator(s));
            // The value kept is the part's own serialization rather than s, so stored values take
            // the form ReferencePart writes.
            return new StringValue(t.serialize());
        } catch (Exception ex) {
            errorKeys[0] = ActivityLauncher.invalidValueText;
            return null;
        }
    }


    public String asPlain(FieldValue fieldValue) {
        StringValue sv = (StringValue) fieldValue;
        return sv.value;
    }

    public Object asRaw(FieldValue fieldValue) {
        StringValue sv = (StringValue) fieldValue;
        return sv.value;
    }

    public FieldValue fromString(String s) {
        return new StringValue(s);
    }

    @Override
    public FieldValue wrapValue(Object raw) {
        return new StringValue((String) raw);
    }

    public ReferencePart toDocument(FieldValue fieldValue) {
        StringValue sv = (StringValue) fieldValue;
        if (sv != null) {
            return new ReferencePart(ListSerializer.parseIterator(sv.value));
        } else {
            return null;
        }
    }

    @Override
    public BaseField copyWith(KeyedValue newKind) {
        DocumentField copy = new DocumentField(newKind);
        return copy;
    }

    public void writeTo(ListSerializer ls) {
        ls.appendString(context.serialize());
        ls.appendString(this.type);
        // This zero is the token that the iterator constructor skips when the field is read back.
        ls.appendInt(0);
    }
}
