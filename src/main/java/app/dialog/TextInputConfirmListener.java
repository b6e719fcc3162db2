/*
 * Dialog button listener that trims the input text, hides the keyboard and passes the text to the
 * InputValidator. It does not dismiss the dialog itself.
 */
package app.dialog;

import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

import com.lorvalix.view.base.comps.QuantityView;
import com.lorvalix.view.base.emoji.EmojiEditText;

public class TextInputConfirmListener implements DialogInterface.OnClickListener {

    public final EmojiEditText input;
    public final InputValidator callback;
    public final InputMethodManager inputMethodManager;

    public TextInputConfirmListener(final QuantityView quantityView,
                                    final EmojiEditText input,
                                    final InputValidator callback,
                                    final InputMethodManager inputMethodManager) {
        this.input = input;
        this.callback = callback;
        this.inputMethodManager = inputMethodManager;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Leading and trailing spaces are removed before validation.
        String value = input.getText().toString().trim();

        // With a null callback nothing happens, and the keyboard is not hidden either.
        if (callback != null) {
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
            callback.validateInput(value);
        }
    }
}
