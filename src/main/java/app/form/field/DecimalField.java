package app.form.field;

import app.ui.util.ActivityLauncher;
import app.util.TextUtils2;
import contact.ListSerializer;

import java.util.Iterator;

public class DecimalField extends BaseField implements StringArrayProvider {

    public DecimalField(KeyedValue kind, String[] values) {
        super(kind, "decimal");
        this.values = values != null ? values : EMPTY;
    }

    /**
     * Reads a count, then exactly that many values; a count of zero or below leaves the shared
     * EMPTY array.
     */
    public DecimalField(KeyedValue kind, Iterator<String> iter) {
        super(kind, "decimal");
        int count = Integer.parseInt(iter.next());
        if (count > 0) {
            this.values = new String[count];
            for (int i = 0; i < count; i++)
                this.values[i] = iter.next();
        } else
            this.values = EMPTY;
    }

    public final String[] values;
    public static final String[] EMPTY = new String[0];


    public String[] getValues() {
        return values;
    }

    @Override
    public String asText(FieldValue fieldValue) {
        String text = ((LongValue) fieldValue).toString();
        // Both the group size and the digit count come from values[0], so a non-empty,
        // non-numeric first value throws here.
        if (getGroupSize() != 0 && text != null && text.length() > 0) {
            long num = Long.parseLong(text);
            text = TextUtils2.formatScaled(num, getDigits());
        }
        return text;
    }

    public String asPlain(FieldValue fieldValue) {
        return asText(fieldValue);
    }

    public Object asRaw(FieldValue fieldValue) {
        return ((LongValue) fieldValue).value;
    }

    public FieldValue fromString(String s) {
        return new LongValue(s);
    }

    @Override
    public FieldValue wrapValue(Object raw) {
        return new LongValue(toLong(raw));
    }

    public FieldValue parseStrict(String text, String[] errorKeys) {
        try {
            // Dots are stripped before parsing, so "12.50" is read as 1250 and a shorter fraction
            // such as "12.5" or "12" is padded to the configured digits; any parse failure
            // reports the error key and returns null.
            String plain = text.replace(".", "");
            int dot = text.lastIndexOf('.');
            for (int i = dot < 0 ? 0 : text.length() - dot - 1; i < getDigits(); i++)
                plain += "0";
            LongValue lv = new LongValue(Long.parseLong(plain));
            return lv;

        } catch (Exception ex) {
            errorKeys[0] = ActivityLauncher.invalidValueText;
            return null;
        }
    }

    public int getDigits() {
        // An empty first value means zero digits; getGroupSize below applies the same check.
        if (this.values.length > 0 && this.values[0].length() != 0) {
            return Integer.parseInt(this.values[0]);
        } else {
            return 0;
        }
    }

    public int getGroupSize() {
        if (this.values.length > 0 && this.values[0].length() != 0)
            return Integer.parseInt(values[0]);
        else
            return 0;
    }

    public BaseField copyWith(KeyedValue newKind) {
        return new DecimalField(newKind, this.values);
    }

    @Override
    public void writeTo(ListSerializer ls) {
        ls.appendString(context.serialize());
        ls.appendString(this.type);

        // Compared by identity: only the shared EMPTY instance writes a bare zero count.
        if (this.values == EMPTY)
            ls.appendInt(0);
        else {
            ls.appendInt(this.values.length);
            for (String item : this.values)
                ls.appendString(item);
        }
    }
}
