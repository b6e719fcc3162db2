/*
 * Handles the keyboard's Done action in a dialog input: it reads the text, hides the keyboard,
 * passes the text to the InputValidator and dismisses the dialog. Any other editor action returns
 * false, so the default handling still runs.
 */
package app.dialog;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.lorvalix.view.base.comps.QuantityView;
import com.lorvalix.view.base.emoji.EmojiEditText;

public class InputEditorActionListener implements TextView.OnEditorActionListener {

    public final EmojiEditText input;
    public final InputValidator callback;
    public final InputMethodManager inputMethodManager;
    public final Dialog dialog;

    public InputEditorActionListener(final QuantityView quantityView,
                                     final EmojiEditText input,
                                     final InputMethodManager inputMethodManager,
                                     final InputValidator callback,
                                     final Dialog dialog) {
        this.input = input;
        this.inputMethodManager = inputMethodManager;
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // The text is passed as typed, without trimming.
            String value = input.getText().toString();

            // hiding keyboard
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }

            // The validator runs before dismissal; callback must be non-null at this point.
            callback.validateInput(value);

            dialog.dismiss();
            // Returning true tells the editor that the Done action was consumed.
            handled = true;
        }
        return handled;
    }
}
