/*
 * Stores a yes or no answer as a serialized list. Its first item is the answer, and later items
 * may carry a location token, sync location info and a number. parseStrict turns recognized
 * answers into 'true' or 'false' and keeps the rest of the raw text. asText shows 'Yes' or 'No',
 * while asPlain and asRaw return the stored string.
 */
package app.form.field;

import app.token.Token;
import app.ui.util.ActivityLauncher;
import com.weltatix.model.poll.SyncLocationInfo;
import contact.ListSerializer;

import java.util.Iterator;

public class YesNoField extends BaseField {

    public YesNoField(KeyedValue kind) {
        super(kind, "9");
    }

    @Override
    public String asText(FieldValue value) {
        // Null or empty stored text shows 'No'.
        String text = "No";
        StringValue sv = (StringValue) value;
        if (sv != null) {
            if (sv.value != null && sv.value.length() > 0) {
                Iterator<String> iter = ListSerializer.parseIterator(sv.value);
                // Only the text 'true', in any case, shows 'Yes'. Since parseStrict writes 'true'
                // or 'false' for recognized answers, any other first item shows 'No'.
                boolean boolValue = Boolean.parseBoolean(iter.next());

                // the remaining parts are parsed but not used
                String locationString = iter.hasNext() ? iter.next() : null;
                Token.parseTokenOrNull(locationString);

                if (iter.hasNext())
                    SyncLocationInfo.create(iter.next());

                // A fourth item that is not a valid long throws NumberFormatException here.
                if (iter.hasNext())
                    Long.valueOf(iter.next());
                text = boolValue ? "Yes" : "No";
            }
        }
        return text;
    }

    @Override
    public String asPlain(FieldValue value) {
        StringValue sv = (StringValue) value;
        return sv.value;
    }

    @Override
    public Object asRaw(FieldValue fieldValue) {
        StringValue sv = (StringValue) fieldValue;
        return sv.value;
    }

    public FieldValue parseStrict(String text, String[] errorKeys) {

        StringBuilder builder = new StringBuilder();
        String stored = text;
        Iterator<String> iter = ListSerializer.parseIterator(text);
        if (iter.hasNext()) {
            String answer = iter.next();
            String locationString = iter.hasNext() ? iter.next() : null;
            String syncLocationInfo = iter.hasNext() ? iter.next() : null;
            // Yes, True, Y, T and 1 count as true, and No, False, N, F and 0 count as false,
            // ignoring case.
            if (answer.equalsIgnoreCase("Yes") || answer.equalsIgnoreCase("True") ||
                    answer.equalsIgnoreCase("Y") || answer.equalsIgnoreCase("T") ||
                    answer.equalsIgnoreCase("1")) {
                builder.append("true");
            } else if (answer.equalsIgnoreCase("No") || answer.equalsIgnoreCase("False") ||
                    answer.equalsIgnoreCase("N") || answer.equalsIgnoreCase("F") ||
                    answer.equalsIgnoreCase("0")) {
                builder.append("false");
            }
            // A recognized answer is stored as "true" or "false", the parts after it as given.
            if (builder.length() > 0) {
                int comma = text.indexOf(',');
                // For example, 'Y,loc' is stored as 'true,loc', and '0' as 'false'.
                stored = builder + (comma < 0 ? "" : text.substring(comma));
            }

            // The location and sync info are appended only to the builder. The builder feeds the
            // acceptance test below, not the stored value.
            if (locationString != null && !locationString.isEmpty()) {
                builder.append(",");
                builder.append(locationString);
            }
            if (syncLocationInfo != null && !syncLocationInfo.isEmpty()) {
                builder.append(",");
                builder.append(syncLocationInfo);
            }
        }

        // The builder decides acceptance, so "maybe,loc" still passes, stored as given.
        if (!builder.toString().isEmpty()) {
            return new StringValue(stored);
        } else {
            errorKeys[0] = ActivityLauncher.invalidValueText;
            return null;
        }
    }

    public FieldValue fromString(String s) {
        return new StringValue(s);
    }

    @Override
    public FieldValue wrapValue(Object raw) {
        return new StringValue((String) raw);
    }

    @Override
    public BaseField copyWith(KeyedValue newKind) {
        // The copy holds no state beyond its new kind.
        YesNoField copy = new YesNoField(newKind);
        return copy;
    }
}
