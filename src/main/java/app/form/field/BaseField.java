package app.form.field;

import contact.ListSerializer;
import app.util.TextUtils2;
import app.ui.util.ActivityLauncher;

import java.util.Set;

/**
 * Representation of the type and semantic context of a form element.
 */
public abstract class BaseField {

    /**
     * Type codes mix numeric strings and names; these exact strings are what gets serialized and
     * compared.
     */
    static final String TYPE_TEXT = "1";
    static final String TYPE_CHECK = "4";
    static final String TYPE_AUTOINC = "0";
    static final String TYPE_MULTICHOICE_DEPRECATED = "3";
    static final String TYPE_DECIMAL = "decimal";
    static final String TYPE_RATING = "rating";
    static final String TYPE_TIME = "time";
    static final String TYPE_DATE2 = "date2";
    static final String TYPE_UNIT = "unit";
    static final String TYPE_LED = "led";
    static final String TYPE_QUANTITY = "quantity";
    static final String TYPE_READ_ONLY_TEXT = "readOnlyText";
    static final String TYPE_ASSIGNED_TO = "11";
    static final String TYPE_MULTICHOICE = "12";
    static final String TYPE_BARCODE = "barCode";
    static final String TYPE_PHONE_NUMBER = "phoneNumber";
    static final String TYPE_9 = "9";
    static final String TYPE_UNIQUEID = "uniqueId";
    static final String TYPE_15 = "15";
    static final String TYPE_TIP = "tip";
    static final String TYPE_WEBFILTER = "webFilter";
    static final String TYPE_WEBTEXT = "webText";
    static final String TYPE_WEBVIEW = "webView";

    public final FieldValue wrap(Object rawVal) {
        return rawVal == null ? null : wrapValue(rawVal);
    }

    /**
     * Returns the raw model object of the given value, or {@code null} for a {@code null} value.
     */
    public final Object unwrapValue(FieldValue value) {
        return value == null ? null : asRaw(value);
    }

    /**
     * Returns a new value initialized with the passed raw value.
     *
     * @param rawValue the value to initialize the value with, not {@code null}
     */
    public abstract FieldValue wrapValue(Object rawValue);

    /**
     * Converts the passed {@link String} into an {@link FieldValue}.
     *
     * @param strValue string to parse, not {@code null}
     * @param errorPtr array to hold the localized error on failure
     * @return the wrapped {@link FieldValue} or {@code null} in case no value could be parsed
     */
    public abstract FieldValue parseStrict(String strValue, String[] errorPtr);

    public abstract FieldValue fromString(String value);

    public boolean isNineType() {
        return TYPE_9.equals(type);
    }

    public boolean isFifteenType() {
        return TYPE_15.equals(type);
    }

    public boolean isTwelveType() {
        return TYPE_MULTICHOICE.equals(type);
    }

    public boolean isNumeric() {
        // These numeric codes have no named constant here; changing any of them changes which
        // types count as numeric.
        return "-1".equals(type)
                || "6".equals(type)
                || "7".equals(type)
                || "2".equals(type)
                || "5".equals(type);
    }

    public boolean isUniqueId() {
        return TYPE_UNIQUEID.equals(type);
    }

    public boolean isEleven() {
        return TYPE_ASSIGNED_TO.equals(type);
    }

    public boolean isTwelveOrTip() {
        return isTwelveType() || isTip();
    }

    public boolean isTip() {
        return TYPE_TIP.equals(type);
    }

    public boolean isUnit() {
        return TYPE_UNIT.equals(type);
    }

    public boolean isBarCode() {
        return TYPE_BARCODE.equals(type);
    }

    public boolean isQuantity() {
        return TYPE_QUANTITY.equals(type);
    }

    public boolean isWebView() {
        return TYPE_WEBVIEW.equals(type);
    }

    public boolean isTextType() {
        return TYPE_TEXT.equals(type);
    }

    public boolean isCheckType() {
        return TYPE_CHECK.equals(type);
    }

    public boolean isDateType() {
        // Type "4" is named TYPE_CHECK, yet this method treats it as a date type.
        return TYPE_CHECK.equals(type) || TYPE_DATE2.equals(type);
    }

    public boolean isZeroType() {
        return TYPE_AUTOINC.equals(type);
    }

    public boolean isDecimal() {
        return TYPE_DECIMAL.equals(type);
    }

    public boolean isPhoneNumber() {
        return TYPE_PHONE_NUMBER.equals(type);
    }


    public boolean isWebFilter() {
        return TYPE_WEBFILTER.equals(type);
    }

    public boolean isWebText() {
        return TYPE_WEBTEXT.equals(type);
    }

    public boolean isWebOption() {
        return "webOption".equals(type);
    }

    /** Cells whose web hook answers with values for the form (GetWebTextTask's JSON sources). */
    public boolean isWebDynamic() {
        return TYPE_WEBTEXT.equals(type) || TYPE_UNIQUEID.equals(type);
    }

    /** Cells whose web hook answers with a page to show (GetWebTextTask's text source). */
    public boolean isHtml() {
        return TYPE_WEBVIEW.equals(type);
    }

    public boolean isReadOnlyText() {
        return TYPE_READ_ONLY_TEXT.equals(type);
    }

    /**
     * The basic type that this field conforms to.
     */
    public final String type;

    /**
     * The semantic context of this field.
     */
    public final KeyedValue context;

    public BaseField(KeyedValue context, String type) {
        this.context = context;
        this.type = type;
    }

    /**
     * Returns the hint text for this field; unit fields wrap it in their prefix and suffix.
     */
    public final String getHint(boolean alternate) {
        if (isWebText()) {
            return ActivityLauncher.webTextHint;
        }
        if (isReadOnlyText()) {
            return ((ReadOnlyTextField) this).firstValue();
        }
        String hint;
        // Unit fields always use the alternate text, and when alternate is false they also wrap it
        // in the unit's prefix and suffix.
        if (!alternate && !isUnit()) {
            hint = ActivityLauncher.hintText;
        } else {
            hint = ActivityLauncher.alternateHintText;
        }
        if (isUnit() && !alternate) {
            final UnitField unitField = (UnitField) this;
            hint = unitField.getPrefix() + hint + unitField.getSuffix();
        }
        return hint;
    }

    /**
     * Returns a new field of the same kind for the given context.
     */
    public abstract BaseField copyWith(KeyedValue context);

    public BaseField self() {
        return this;
    }

    /**
     * Trims the passed string and parses it with {@link #parseStrict(String, String[])}.
     *
     * @param strValue string to parse, may be {@code null}
     * @param errorPtr array to hold the localized error on failure
     * @return the wrapped {@link FieldValue} or {@code null} for a {@code null} or blank string
     */
    public final FieldValue parseTrimmed(String strValue, String[] errorPtr) {
        if (strValue != null) {
            final String trimmed = strValue.trim();
            if (!trimmed.isEmpty()) {
                return parseStrict(trimmed, errorPtr);
            }
        }
        return null;
    }

    /**
     * Converts the string via {@link #fromString(String)}, or returns {@code null} for {@code null}.
     */
    public final FieldValue parseOptional(String strVal) {
        return strVal == null ? null : fromString(strVal);
    }

    public FieldValue parseString(String strVal) {
        if (TextUtils2.isNullOrEmpty(strVal)) {
            return null;
        }
        // Types listed here try a numeric parse first and fall back to strict parsing, which
        // discards any error message.
        switch (type) {
            case TYPE_TEXT:
            case TYPE_CHECK:
            case TYPE_DECIMAL:
            case TYPE_RATING:
            case TYPE_TIME:
            case TYPE_DATE2:
            case TYPE_UNIT:
            case TYPE_QUANTITY:
                try {
                    return wrap(Long.parseLong(strVal));
                } catch (Exception ex) {
                    return parseStrict(strVal, new String[1]);
                }
            case TYPE_MULTICHOICE_DEPRECATED:
            case TYPE_LED:
                try {
                    return wrap(Integer.parseInt(strVal));
                } catch (Exception ex) {
                    return parseStrict(strVal, new String[1]);
                }
            default:
                // All other types wrap the raw string unchanged.
                return wrap(strVal);
        }
    }

    /**
     * @return the label of this field's context, or an empty string without a context
     */
    public String getLabel() {
        return context != null ? context.value : "";
    }

    public abstract String asText(FieldValue value);

    public abstract String asPlain(FieldValue value);

    public final String formatValue(FieldValue s) {
        final StringBuilder builder = new StringBuilder();
        if (s == null) {
            // With no value, read-only text shows its first value and other fields show the label.
            builder.append(isReadOnlyText() ? ((ReadOnlyTextField) this).firstValue() : getLabel());
        } else {
            builder.append(asText(s));
        }
        return builder.toString();
    }

    public final int toInt(Object rawValue) {
        try {
            // Non-numeric text falls to the cast below, which succeeds only when the value is
            // already an Integer.
            return rawValue instanceof Number ? ((Number) rawValue).intValue() : Integer.parseInt(rawValue.toString());
        } catch (Exception ex) {
            return ((Integer) rawValue);
        }
    }

    public final long toLong(Object rawValue) {
        try {
            // Same fallback for longs: the cast succeeds only for a Long, otherwise an exception
            // escapes.
            return rawValue instanceof Number ? ((Number) rawValue).longValue() : Long.parseLong(rawValue.toString());
        } catch (Exception ex) {
            return ((Long) rawValue);
        }
    }

    public abstract Object asRaw(FieldValue value);

    public void writeTo(ListSerializer serializer) {
        serializer.appendString(context.serialize());
        serializer.appendString(type);
    }

    @Override
    public final String toString() {
        return getLabel();
    }

    public FieldValue normalize(FieldValue value) {
        return value;
    }

    /**
     * Returns whether the key of this field's context is among the given keys.
     *
     * @param fieldKeys field keys to filter for, may be {@code null}
     */
    public boolean matchesAny(Set<String> fieldKeys) {
        // Requires a non-null context whenever fieldKeys is non-null.
        return fieldKeys != null && fieldKeys.contains(context.key);
    }
}
