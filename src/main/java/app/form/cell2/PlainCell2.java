/*
 * Adds nothing to DateCell; it behaves as DateCell with the same constructor.
 */
package app.form.cell2;

import app.contact.activity.ActionBarActivityBase;
import app.form.state.ValueSlot;

public class PlainCell2 extends DateCell {


public PlainCell2(ActionBarActivityBase activity, ValueSlot cell) {
    super(activity, cell);
}


}
