package app.dialog;

import android.view.View;

import com.lorvalix.view.base.comps.QuantityView;
import com.lorvalix.view.base.emoji.EmojiEditText;

import app.util.TextUtils2;

/**
 * Steps the quantity down by step; at or below minValue the field is cleared.
 */
public class QuantityDecrementListener implements View.OnClickListener {

    public final QuantityView quantityView;
    public final EmojiEditText input;

    public QuantityDecrementListener(QuantityView quantityView, EmojiEditText input) {
        this.quantityView = quantityView;
        this.input = input;
    }

    @Override
    public void onClick(View view) {
        // We need to convert input to quantityView quantity first.
        String raw = quantityView.stripAffixes(input.getText().toString());
        double inputQuantity = TextUtils2.isNullOrEmpty(raw) ? 0 :
                Double.parseDouble(raw);

        // decrement if the input is above the min value
        inputQuantity = inputQuantity > quantityView.minValue ?
                inputQuantity - quantityView.step : 0;

        // format quantity only in case it is not 0
        String value = inputQuantity != 0 ? quantityView.formatValue(String.valueOf(inputQuantity)) : "";
        final String quantity = quantityView.withAffixes(value);

        input.setText(quantity);
        input.setSelection(quantity.length());
    }
}
