/*
 * OK button of the text cell's input dialog: stores the typed text through saveValue, hides the
 * keyboard, commits and closes the dialog.
 */
package app.form.cell2;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiEditText;

public class TextDialogConfirmListener implements View.OnClickListener {
    public final TextCell2 cell;


    public TextDialogConfirmListener(TextCell2 cell) {
        this.cell = cell;
    }


    @Override
    public void onClick(View view) {
        EditText text = (EmojiEditText) cell.dialog.findViewById(R.id.emojiEditText);
        String value = text.getText().toString();
        // Going through saveValue lets subclasses convert the text, such as DecimalCell's scaling,
        // before the commit below writes it.
        cell.saveValue(value);
        InputMethodManager service = (InputMethodManager) cell.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (service != null) {
            service.hideSoftInputFromWindow(text.getWindowToken(), 0);
        }
        cell.cell.commit();
        cell.dialog.dismiss();
    }
}
