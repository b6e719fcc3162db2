/*
 * Holds a horizontal row that contains a label FormCell and a value FormCell. It keeps references
 * to both so the adapter can refresh, size and reorient them when binding.
 */
package form.section.list;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.contact.activity.ActionBarActivityBase;
import app.form.cell2.FormCell;

public class SplitCellHolder extends RecyclerView.ViewHolder {
  public FormCell leftCell;
  public FormCell rightCell;

  public SplitCellHolder(View itemView, FormCell leftCell, FormCell rightCell) {
    super(itemView);
    this.leftCell = leftCell;
    this.rightCell = rightCell;
  }

  public static LinearLayout createRow(ActionBarActivityBase context) {
    LinearLayout cell = new LinearLayout(context);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // The row wraps its content and is centered vertically; the adapter later switches it to
    // vertical orientation for stacked rows.
    params.gravity = Gravity.CENTER_VERTICAL;
    cell.setOrientation(LinearLayout.HORIZONTAL);
    cell.setLayoutParams(params);
    return cell;
  }
}
