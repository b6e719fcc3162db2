/*
 * Clears the barcode cell's value from its entry dialog. On click it hides the soft keyboard for
 * the dialog's text field, sets the value to null, commits it and closes the dialog.
 */
package app.form.cell2;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiEditText;

public class ClearTextListener implements View.OnClickListener {
    public final BarcodeCell editor;

    public ClearTextListener(BarcodeCell editor) {
        this.editor = editor;
    }

    @Override
    public void onClick(View v) {
        EditText editText = (EmojiEditText) editor.dialog.findViewById(R.id.emojiEditText);
        InputMethodManager im = (InputMethodManager) editor.activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (im != null) {
            // The keyboard is hidden before the dialog is dismissed, while the field's window
            // token still belongs to the showing dialog.
            im.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
        // Storing null leaves the cell with no value, where SubmitTextListener would store an
        // empty string for an empty field.
        editor.cell.setValue(null);
        editor.cell.commit();
        editor.dialog.dismiss();
    }
}
