/*
 * Click listener that hides the soft keyboard from the input's window and then dismisses the
 * dialog. The keyboard step is skipped when no InputMethodManager was given, but the dismiss still
 * happens.
 */
package app.dialog;

import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lorvalix.view.base.emoji.EmojiEditText;

public final class HideKeyboardDismissListener implements View.OnClickListener {

    public final EmojiEditText input;
    public final InputMethodManager inputMethodManager;
    public final Dialog dialog;

    public HideKeyboardDismissListener(InputMethodManager inputMethodManager,
                                       EmojiEditText input, Dialog dialog) {
        this.inputMethodManager = inputMethodManager;
        this.input = input;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // hiding keyboard
        if (inputMethodManager != null) {
            // Flag 0 hides the keyboard however it was shown, not only when it opened implicitly.
            inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }

        dialog.dismiss();
    }
}
