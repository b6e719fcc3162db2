/*
 * Step-up button for a quantity field: it parses the field without its affixes, adds one step
 * within the view's range, and writes the formatted result back with the cursor at the end.
 */
package app.dialog;

import android.text.Editable;
import android.view.View;

import com.lorvalix.view.base.comps.QuantityView;
import com.lorvalix.view.base.emoji.EmojiEditText;

import app.util.TextUtils2;

public class QuantityIncrementListener implements View.OnClickListener {

    public final QuantityView quantityView;
    public final EmojiEditText input;

    public QuantityIncrementListener(QuantityView quantityView, EmojiEditText input) {
        this.quantityView = quantityView;
        this.input = input;
    }

    @Override
    public void onClick(View view) {
        // We need to convert input to quantityView quantity first.
        String inputText = quantityView.stripAffixes(input.getText().toString());
        // Empty text counts as 0.
        double inputQuantity = TextUtils2.isNullOrEmpty(inputText) ? 0 :
                Double.parseDouble(inputText);

        // increment, depending on whether the input quantity is above the min value
        inputQuantity = inputQuantity >= quantityView.minValue ?
                inputQuantity < quantityView.maxValue || quantityView.maxValue == 0 ?
                        inputQuantity + quantityView.step : inputQuantity :
                quantityView.minValue;

        String quantity = quantityView.withAffixes(quantityView.formatValue(String.valueOf(inputQuantity)));

        // only update quantity max input is length 15
        if (quantity.length() <= 15) {
            input.setText(quantity);
            Editable etext = input.getText();
            int position = etext.length();
            input.setSelection(position);
        }
    }
}
