/*
 * On a long press of an editable row, selects that option in the model, notifies the owner and
 * opens a context menu just right of the label column at the row's screen height. The event is
 * always consumed.
 */
package form.section.rows;

import android.view.View;

import app.contact.activity.ActionBarActivityBase;
import app.form.cell.ColumnMeasurer;
import app.form.state.RowGroup;
import app.ui.util.ActivityLauncher;

public class SectionRowLongClickListener implements View.OnLongClickListener {
  public final SectionOptionPanel panel;

  public SectionRowLongClickListener(SectionOptionPanel panel) {
    this.panel = panel;
  }

  @Override
  public boolean onLongClick(View v) {
    if (panel.panel.editable) {
      int[] location = new int[2];
      // Only location[1], the vertical screen position, is used; the horizontal position is
      // maxWidth plus minGapAlt.
      v.getLocationOnScreen(location);
      panel.panel.model.selectedIndex = panel.optionIndex;

      RowGroup model = panel.panel.model;
      model.select(panel.optionIndex);
      panel.panel.model.notifyOwner();
      ActionBarActivityBase context = panel.context;
      ColumnMeasurer panel = this.panel.panel;
      ActivityLauncher.showContextMenu(context, panel.model,
          panel.maxWidth + this.panel.settings.minGapAlt, location[1]);
    }

    return true;
  }
}
