/*
 * Handles a tap on an option row. It marks that option dirty, or clears it if it already was,
 * clears every other option, and then notifies the model's owner.
 */
package form.section.rows;

import android.view.View;

import app.form.state.RowGroup;

public class SectionRowClickListener implements View.OnClickListener {
  public final SectionOptionPanel panel;

  public SectionRowClickListener(SectionOptionPanel panel) {
    this.panel = panel;
  }

  @Override
  public void onClick(View v) {
    RowGroup row = panel.panel.model;
    int selectedValue = panel.optionIndex;

    // Toggle the clicked row and clear all others
    for(int i = 0; i < row.items.length; ++i) {
      if (i == selectedValue && !row.items[i].dirty) {
        row.items[i].dirty = true;
      } else {
        row.items[i].dirty = false;
      }
    }

    panel.panel.model.notifyOwner();
  }
}
