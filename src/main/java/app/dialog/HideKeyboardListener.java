/*
 * Click listener for a dialog button that hides the soft keyboard attached to the given edit
 * text's window.
 */
package app.dialog;

import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

import com.lorvalix.view.base.comps.QuantityView;
import com.lorvalix.view.base.emoji.EmojiEditText;

/**
 * hides the keyboard
 */
public class HideKeyboardListener implements DialogInterface.OnClickListener {

    public final InputMethodManager inputMethodManager;
    public final EmojiEditText editText;

    public HideKeyboardListener(QuantityView quantityView, InputMethodManager inputMethodManager, EmojiEditText editText) {
        this.inputMethodManager = inputMethodManager;
        this.editText = editText;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Skipped when no input manager was supplied. Flag 0 hides the keyboard with no extra hide
        // options.
        if (inputMethodManager != null) inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

}
