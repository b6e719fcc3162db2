/*
 * Lets the user type a decimal number and stores it as a whole-number long scaled by the field's
 * decimal places. The input filter limits what can be typed, and saveValue runs formatValue before
 * parsing. So with 2 places, typing "12.5" is stored as 1250. An empty entry clears the value.
 * Text that cannot be parsed leaves the slot as it was.
 */
package app.form.cell2;

import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;

import app.contact.activity.ActionBarActivityBase;
import app.form.field.DecimalField;
import app.form.state.ValueSlot;
import app.util.StringUtils;
import app.util.TextUtils2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalCell extends NumberCell {


public DecimalCell(ActionBarActivityBase activity, ValueSlot cell) {
    super(activity, cell);
}


@Override
public void saveValue(String value) {
    if (!TextUtils2.isNullOrEmpty(value)) {
        try {
            value = formatValue(value);
            // The padded string has no point, so parseLong gives the scaled mantissa. Any parse
            // failure is swallowed, so setValue is skipped and the previous model value stays.
            long mantisse = Long.parseLong(value);
            this.cell.setValue(Long.valueOf(mantisse));
        } catch (Exception e) {
        }
    } else {
        this.cell.setValue(null);
    }
}


/**
 * Removes the point and right-pads the fraction with zeros up to getDecimalPlaces(). With 2
 * places, "12.5" gives "12"+"5"+"0" = "1250". With ".5", the empty major part becomes "0", giving
 * "050".
 */
public String formatValue(String value) {
    String[] parts = value.split("\\.");
    String major = parts.length > 0 && !TextUtils2.isNullOrEmpty(parts[0]) ? parts[0] : "0";
    String minor = parts.length > 1 ? parts[1] : "";
    int decimalPlaces = getDecimalPlaces();
    int zeroCount = decimalPlaces - minor.length();
    return StringUtils.builderOf(major, minor).append(TextUtils2.repeat("0", zeroCount)).toString();
}


@Override
public void applyFilters() {
    int decimalPlaces = getDecimalPlaces();
    // Integer and fraction digits together are capped at 18, which always fits in a long.
    InputFilter filter = new DecimalInputFilter(18 - decimalPlaces, decimalPlaces);
    this.editText.setFilters(new InputFilter[]{filter});
}


@Override
public void applyInputType() {
    this.editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
}


public int getDecimalPlaces() {
    // The field's group size is read as the number of decimal places; this throws if the
    // definition is not a DecimalField.
    DecimalField numberField = (DecimalField) this.cell.definition;
    return numberField.getGroupSize();
}


/**
 * Rejects any keystroke whose resulting text would not match the pattern. It runs on the edit text
 * and on the input dialog, which reuses these filters.
 */
public class DecimalInputFilter implements InputFilter {
    public Pattern pattern;


    public DecimalInputFilter(int intLength, int decimalLength) {
        // Full-match alternatives: up to intLength digits with an optional point and up to
        // decimalLength digits; the empty string, so the field can be cleared; or a lone point, so
        // typing can start with ".".
        String regex = "[0-9]{0," + intLength + "}+((\\.[0-9]{0," + decimalLength + "})?)||(\\.)?";
        this.pattern = Pattern.compile(regex);
    }


    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // modify dest e.g., insert source filling up dstart..dend positions
        StringBuilder builder = new StringBuilder(dest);
        CharSequence text = source.subSequence(start, end);
        builder.replace(dstart, dend, text.toString());
        Matcher matcher = this.pattern.matcher(builder.toString());
        // Returning "" drops the inserted text, and null keeps the edit as typed.
        if (!matcher.matches()) return "";
        return null;
    }
}


}
