/*
 * Read-only display cell: it marks its slot as forced, drops the text view background, shows the
 * display text on refresh and ignores taps.
 */
package app.form.cell2;

import android.view.View;

import app.contact.activity.ActionBarActivityBase;
import app.form.state.ValueSlot;

public class PlainTextCell2 extends SelectableCell {


public PlainTextCell2(ActionBarActivityBase activity, ValueSlot cell) {
    super(activity, cell, false);
    cell.forced = true;
    this.textView.setBackgroundDrawable(null);
}


@Override
public void refresh() {
    refreshText();
}


@Override
public void onClick(View view) {
}


}
