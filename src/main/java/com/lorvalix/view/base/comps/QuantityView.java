/*
 * Builds a horizontal minus, text and plus control in code. The number lives only in the
 * EditText's text. getValue strips the prefix and suffix and parses the text, and the buttons
 * compute a new value and write it through change. afterTextChanged reports every edit to the
 * listener, but setValue sets updating around its write, so values set in code are shown without
 * being reported. updateButtons runs after each text change and after the setters. It enables the
 * buttons and, in cart mode, hides the minus button and the text while the quantity is empty.
 */
package com.lorvalix.view.base.comps;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A quantity with minus and plus buttons around its text. The text shows the number between the
 * prefix and suffix; every change of the number, by the buttons or by typing, is reported to the
 * listener unless the listener refuses changes at that moment.
 */
public class QuantityView extends LinearLayout implements TextWatcher {

    public interface QuantityChangeListener {
        void onQuantityChanged(QuantityView view, String value, double numericValue);

        /**
         * True when no change may be made now (for example a selection limit is reached).
         */
        boolean canChange();
    }

    public EditText editText;
    public Button decrementButton;
    public Button incrementButton;
    public QuantityChangeListener listener;
    public double minValue;
    public double maxValue;
    public double step = 1;
    public String prefix = "";
    public String suffix = "";
    public boolean readOnly;
    public boolean cartMode;
    public boolean soldOut;
    /**
     * Digits kept after the decimal point; -1 keeps the number as it is.
     */
    public int decimalCount = -1;
    /**
     * True only while setValue writes the text, so afterTextChanged skips reporting that write.
     */
    public boolean updating;

    public QuantityView(Context context) {
        super(context);
        initViews();
    }

    public QuantityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Builds the buttons and the text once.
     */
    public void initViews() {
        // A second call returns here, so the views are not added twice.
        if (editText != null) {
            return;
        }
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        decrementButton = new Button(getContext());
        decrementButton.setText("-");
        editText = new EditText(getContext());
        editText.setGravity(Gravity.CENTER);
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        incrementButton = new Button(getContext());
        incrementButton.setText("+");
        // The platform's 88dp minimum width would leave a narrow grid cell only the "-" button.
        decrementButton.setMinWidth(0);
        decrementButton.setMinimumWidth(0);
        incrementButton.setMinWidth(0);
        incrementButton.setMinimumWidth(0);
        addView(decrementButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The text takes the remaining width between the two wrap-content buttons.
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(incrementButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        decrementButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                double value = getValue();
                // At or below the minimum, the quantity drops to 0 (empty) rather than stopping at
                // minValue. For example, with min 1 and step 1, 3 gives 2 and 1 gives 0; with min
                // 2 and step 5, 4 gives 2.
                change(value > minValue ? Math.max(minValue, value - step) : 0);
            }
        });
        incrementButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                double value = getValue();
                // Below the minimum, the first press jumps straight to it. A maxValue of 0 means
                // no upper limit, and a step that would pass the maximum leaves the value
                // unchanged. For example, min 2 from empty gives 2; max 5 with step 2 at 4 stays
                // 4.
                change(value < minValue ? minValue : (maxValue == 0 || value + step <= maxValue) ? value + step : value);
            }
        });
        editText.addTextChangedListener(this);
        updateButtons();
    }

    public EditText getEditText() {
        return editText;
    }

    public void setQuantityChangeListener(QuantityChangeListener listener) {
        this.listener = listener;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        // Read-only also blocks the buttons: updateButtons disables them and change returns early.
        editText.setEnabled(!readOnly);
        updateButtons();
    }

    public void setMinValue(double minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }

    /**
     * The amount one button press adds or takes away; anything not above 0 means 1.
     */
    public void setStep(double step) {
        this.step = step > 0 ? step : 1;
    }

    /**
     * Whole numbers only for 0; typed and stepped values are rounded to this many digits.
     */
    public void setDecimalCount(int decimalCount) {
        this.decimalCount = decimalCount;
        // 0 drops the decimal flag from the keyboard; any other count, including -1, allows a
        // decimal point.
        editText.setInputType(decimalCount == 0 ? InputType.TYPE_CLASS_NUMBER
                : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    /**
     * The name of the quantity (for example "Qty") shown while no number is entered.
     */
    public void setQtyFieldName(String name) {
        editText.setHint(name == null ? "" : name);
    }

    /**
     * A level with a cart mode adds to the cart with the plus button alone (see enableCartMode);
     * without one the number is always shown.
     */
    public void setCartMode(String mode) {
        // A null or empty mode turns cart mode off, and any other text turns it on.
        cartMode = mode != null && !mode.isEmpty();
        updateButtons();
    }

    /**
     * A sold-out item takes no quantity: the buttons and the text are disabled.
     */
    public void setSoldOut(boolean soldOut) {
        this.soldOut = soldOut;
        editText.setEnabled(!readOnly && !soldOut);
        updateButtons();
    }

    /**
     * Clears the quantity without reporting it, as when the unit of the item changes.
     */
    public void reset() {
        // Goes through setValue, so updating suppresses the listener.
        setValue("");
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix == null ? "" : prefix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix == null ? "" : suffix;
    }

    /**
     * Cart mode shows only the plus button while the quantity is zero.
     */
    public void enableCartMode() {
        cartMode = true;
        updateButtons();
    }

    /**
     * Keeps typed quantities to 15 characters.
     */
    public void applyLengthFilter() {
        // Replaces any filters set on the text before.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
    }

    /**
     * Whole numbers without a fraction part: "5.0" gives "5", "2.50" gives "2.5".
     */
    public String formatValue(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        try {
            BigDecimal number = new BigDecimal(value);
            if (decimalCount >= 0) {
                // HALF_UP rounds halves away from zero: with 1 digit, 2.25 gives 2.3.
                number = number.setScale(decimalCount, RoundingMode.HALF_UP);
            }
            number = number.stripTrailingZeros();
            // stripTrailingZeros can leave a negative scale (100 becomes 1E+2), which setScale(0)
            // brings back to 100 before printing.
            return number.scale() < 0 ? number.setScale(0).toPlainString() : number.toPlainString();
        } catch (NumberFormatException e) {
            // Text BigDecimal cannot parse is shown as given.
            return value;
        }
    }

    /**
     * The value between the prefix and the suffix; an empty value stays empty.
     */
    public String withAffixes(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        return prefix + value + suffix;
    }

    /**
     * The number shown, without prefix and suffix; 0 when there is none.
     */
    public double getValue() {
        // Text that is not a number reads as 0, the same as empty, so the buttons and cart mode
        // treat it as no quantity.
        String text = stripAffixes(editText.getText().toString());
        try {
            return text.isEmpty() ? 0 : Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String stripAffixes(String text) {
        String result = text.trim();
        // Compares with trimmed affixes, since the text is trimmed too. For example, prefix "$ "
        // and suffix " kg" turn "$ 12 kg" into "12".
        if (!prefix.trim().isEmpty() && result.startsWith(prefix.trim())) {
            result = result.substring(prefix.trim().length());
        }
        if (!suffix.trim().isEmpty() && result.endsWith(suffix.trim())) {
            result = result.substring(0, result.length() - suffix.trim().length());
        }
        return result.trim();
    }

    /**
     * Shows the value (plain or with its affixes) without reporting it as a change.
     */
    public void setValue(String value) {
        updating = true;
        try {
            // Stripping first means a value passed with or without its affixes is shown with them
            // exactly once.
            String number = value == null ? "" : stripAffixes(value);
            editText.setText(withAffixes(number));
        } finally {
            updating = false;
        }
        // Runs after updating is cleared; afterTextChanged has already updated the buttons during
        // the write.
        updateButtons();
    }

    public void setValue(double value) {
        // 0 shows as empty text, and 2.0 shows as "2".
        setValue(value == 0 ? "" : formatValue(String.valueOf(value)));
    }

    /**
     * Applies a new number from a button, unless the listener refuses changes now. Only a change
     * from no quantity (which adds the item) is put to the listener: a selection limit counts items.
     */
    public void change(double value) {
        // Only the step from no quantity to some quantity asks the listener; 2 to 3, or back to 0,
        // is never checked. A null listener never blocks.
        if (readOnly || (getValue() == 0 && value != 0 && listener != null && listener.canChange())) {
            return;
        }
        // updating is not set here, so afterTextChanged reports this value to the listener. 0 is
        // written as empty text, so cart mode can hide the controls.
        editText.setText(value == 0 ? "" : withAffixes(formatValue(String.valueOf(value))));
    }

    public void updateButtons() {
        if (editText == null) {
            return;
        }
        boolean empty = getValue() == 0;
        // Enabling ignores min and max; those limits are applied in the click handlers.
        decrementButton.setEnabled(!readOnly && !soldOut);
        incrementButton.setEnabled(!readOnly && !soldOut);
        // In cart mode with no quantity only the plus button stays visible; the plus button itself
        // is never hidden.
        int textVisibility = cartMode && empty ? GONE : VISIBLE;
        decrementButton.setVisibility(textVisibility);
        editText.setVisibility(textVisibility);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs on every edit, including setValue's, so visibility follows the text.
        updateButtons();
        // Typing and change both reach the listener; the value passed is the text without affixes,
        // and the number is its parsed form.
        if (!updating && listener != null) {
            String value = stripAffixes(s.toString());
            listener.onQuantityChanged(this, value, getValue());
        }
    }
}
