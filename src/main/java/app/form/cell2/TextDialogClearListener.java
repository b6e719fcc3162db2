/*
 * Clear button of the text cell's input dialog: hides the keyboard, sets the slot to null, commits
 * and closes the dialog.
 */
package app.form.cell2;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiEditText;

public class TextDialogClearListener implements View.OnClickListener {

    public final TextCell2 cell;


    public TextDialogClearListener(TextCell2 cell) {
        this.cell = cell;
    }


    @Override
    public void onClick(View view) {
        // Depends on cell.dialog having been set by the text view's click handler.
        EditText text = (EmojiEditText) cell.dialog.findViewById(R.id.emojiEditText);
        InputMethodManager service = (InputMethodManager) cell.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (service != null) {
            service.hideSoftInputFromWindow(text.getWindowToken(), 0);
        }
        // Writes straight to the slot, bypassing saveValue, so a subclass conversion is not
        // applied to null.
        cell.cell.setValue(null);
        cell.cell.commit();
        cell.dialog.dismiss();
    }
}
