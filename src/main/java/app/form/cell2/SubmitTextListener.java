/*
 * Saves the text typed in the barcode dialog as the cell's value, hides the keyboard, commits and
 * closes the dialog. An empty field is stored as an empty string, not null as in
 * ClearTextListener.
 */
package app.form.cell2;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiEditText;

public class SubmitTextListener implements View.OnClickListener {
    public final BarcodeCell editor;

    public SubmitTextListener(BarcodeCell editor) {
        this.editor = editor;
    }

    @Override
    public void onClick(View v) {
        EditText editText = (EmojiEditText) editor.dialog.findViewById(R.id.emojiEditText);
        String value = editText.getText().toString();
        editor.cell.setValue(value);
        InputMethodManager im = (InputMethodManager) editor.activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (im != null) {
            // The keyboard is hidden before dismissing, while the field's window token still
            // belongs to the showing dialog.
            im.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
        editor.cell.commit();
        editor.dialog.dismiss();
    }
}
