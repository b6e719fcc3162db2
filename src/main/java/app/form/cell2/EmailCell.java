/*
 * Text cell whose keyboard is set up for email addresses; the rest of the behaviour comes from
 * TextCell2.
 */
package app.form.cell2;

import android.text.InputType;

import app.contact.activity.ActionBarActivityBase;
import app.form.state.ValueSlot;

public class EmailCell extends TextCell2 {


public EmailCell(ActionBarActivityBase activity, ValueSlot cell) {
    super(activity, cell);
}


/**
 * Called from the TextCell2 constructor in place of the plain text input type.
 */
@Override
public void applyInputType() {
    // The variation is combined with TYPE_CLASS_TEXT.
    this.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
}


}
