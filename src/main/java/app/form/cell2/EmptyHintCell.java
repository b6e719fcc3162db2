/*
 * A selectable cell with an empty hint that ignores refresh and clicks, so it shows nothing and
 * cannot be changed.
 */
package app.form.cell2;

import android.view.View;

import app.contact.activity.ActionBarActivityBase;
import app.form.state.ValueSlot;

public class EmptyHintCell extends SelectableCell {


public EmptyHintCell(ActionBarActivityBase activity, ValueSlot cell) {
    super(activity, cell, false);
    this.textView.setHint("");
}


@Override
public void refresh() {
}


@Override
public void onClick(View view) {
}


}
