/*
 * Click handler, throttled by its base class, that focuses an edit field and then has the keyboard
 * callback unbind that field.
 */
package app.contact.activity;

import android.view.View;
import android.widget.EditText;

import com.lorvalix.view.base.emoji.EmojiEditText;

import app.keyboard.panel.KeyboardCallback;

public final class FocusEditTextClick extends ThrottledClickListener {
    public final EditText editText;
    public final KeyboardCallback helper;

    public FocusEditTextClick(EditText editText, KeyboardCallback helper) {
        this.editText = editText;
        this.helper = helper;
    }

    @Override
    public void onClicked(View view) {
        editText.requestFocus();
        // The cast requires the field to be an EmojiEditText; any other EditText throws
        // ClassCastException here.
        helper.unbindEditText((EmojiEditText) editText);
    }
}
