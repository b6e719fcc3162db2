/*
 * Checks a typed whole number against the QuantityView's limits. It writes the number back with
 * the view's affixes when it is in range, and otherwise shows a toast naming both bounds.
 */
package app.dialog;

import app.ui.AndroidUtils;
import app.util.TextUtils2;

import com.lorvalix.R;
import com.lorvalix.view.base.comps.QuantityView;

public class QuantityRangeValidator implements InputValidator {
    public final QuantityView view;

    public QuantityRangeValidator(QuantityView view) {
        this.view = view;
    }

    @Override
    public void validateInput(String data) {
        if (!TextUtils2.isNullOrEmpty(data)) {
            long quantity = Long.parseLong(data);
            double value = quantity;
            // A maxValue of 0 means there is no upper bound. With min 1 and max 0, "500" is
            // accepted. An out-of-range value shows a toast and leaves the text as it was.
            if (value >= view.minValue && (view.maxValue == 0 || value <= view.maxValue)) {
                view.editText.setText(view.withAffixes(String.valueOf(quantity)));
            } else {
                AndroidUtils.makeCenteredToast(
                        String.format(view.getResources().getString(R.string.arg_arg_value_should_be_between_and),
                                view.formatValue(String.valueOf(view.minValue)), view.formatValue(String.valueOf(view.maxValue))));
            }
        }
    }
}
