/*
 * Builds one table row for a ColumnMeasurer, with one centered FormCell per cellList entry, sized
 * by column like the option rows. createView makes the container with an optional prefix label and
 * registers for list changes. The first onChanged builds and adds the cells; later calls re-size
 * the stored cells by name.
 */
package form.section.rows;

import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.form.cell.CellBuilder;
import app.form.cell.CellEntry;
import app.form.cell.CellList;
import app.form.cell.ColumnMeasurer;
import app.form.cell.TriState;
import app.form.cell2.FormCell;
import app.form.field.BaseField;
import app.form.page.SelectorFragment;
import app.form.state.FormField;
import app.form.state.ValueSlot;

import com.lorvalix.R;

import java.util.HashMap;
import java.util.Map;

public class SectionRowPanel extends CellBuilder
    implements CellList.Callback {
  public LinearLayout container;
  public final ColumnMeasurer panel;
  /**
   * Keyed by entry name; an empty map means onChanged has not yet built the cells.
   */
  public Map<String, FormCell> cellViews = new HashMap<String, FormCell>();

  public SectionRowPanel(ColumnMeasurer panel) {
    super(panel.context, panel.settings);
    this.panel = panel;
  }

  @Override
  public View createView() {
    if (container == null) {
      container = SectionOptionPanel.createRow(context, panel);
      container.setMinimumWidth(panel.settings.baseWidth);
      TriState enumState = panel.valueState;

      // Same leading-label rule as in the option rows, but the label shows labelPrefix and has no
      // listeners.
      if (enumState.isUndefined()) {
        FormField selectedField = enumState.resolve(panel.model, 0);
        if (!selectedField.isMultiValued()) {
          TextView label = panel.createTextView();
          int halfGap = settings.minGapAlt / 2;
          label.setPadding(halfGap, 0, halfGap, 0);
          label.setText(panel.labelPrefix);
          label.setWidth(panel.maxWidth + halfGap * 2);
          label.setHeight(settings.formLineWidth);
          container.addView(label);
        }
      }

      cellList.callback = this;
    }
    return container;
  }

  @Override
  public void onChanged() {
    if (cellViews.isEmpty()) {
      int gapWidth = settings.minGapAlt / 2;
      Resources resources = context.getResources();

      for(int i = 0; i < cellList.size(); ++i) {
        CellEntry entry = cellList.get(i);
        int cellWidth = panel.widthOf(entry);
        ValueSlot dataSlot = entry.cell;
        FormCell drawCell = FormCell.createBasicCell(context, dataSlot, settings);
        drawCell.setMinHeight2(settings.formLineWidth);
        // Hidden cells keep their space only if their name is in the seen set
        boolean show = panel.nameSet.contains(entry.name);
        drawCell.setVisibility(dataSlot.required?
            (show? View.INVISIBLE : View.GONE) : View.VISIBLE);
        TextView cellView = (TextView) drawCell.getView();
        cellView.setPadding(gapWidth, 0, gapWidth, 0);
        int textColor = dataSlot.isEditable()
            ? resources.getColor(R.color.syncapp_text_readonly)
            : resources.getColor(R.color.syncapp_text_3);
        cellView.setTextColor(textColor);
        drawCell.refresh();
        // Width is applied after refresh; the type checks below may replace it.
        drawCell.setWidth(cellWidth);
        cellView.setGravity(Gravity.CENTER);
        BaseField label = dataSlot.definition;
        if (label.isTip()) {
          cellView.setVisibility(View.GONE);
        } else if (label.isPhoneNumber() || label.isBarCode()) {
          // Phone and bar-code cells widen by formLineWidth, so 180 becomes 228 with a 48 px line.
          drawCell.setWidth(cellWidth + settings.formLineWidth);
        } else if (label.isTwelveType()) {
          // Twelve-type cells become blank spacers of width minGap, with side margins of four
          // half-gaps each.
          LinearLayout.LayoutParams params =
              new LinearLayout.LayoutParams(panel.settings.minGap, settings.formLineWidth);
          params.leftMargin = params.rightMargin = gapWidth * 4;
          cellView.setText("");
          cellView.setHint("");
          cellView.setLayoutParams(params);
          cellView.setBackgroundColor(panel.context.getResources().getColor(R.color.bkg_primary));
          drawCell.setWidth(panel.settings.minGap);
        }
        cellViews.put(entry.name, drawCell);
        // The container background is reapplied from the model on every iteration, before each
        // cell is added.
        SelectorFragment.applyBackground(panel.model, container);
        container.addView(cellView);
      }
    } else {
      for(int i = 0; i < cellList.size(); ++i) {
        CellEntry entry = cellList.get(i);
        int cellWidth = panel.widthOf(entry);
        FormCell drawCell = cellViews.get(entry.name);

        // Refresh comes first; the width is then recomputed with the same type rules as the first
        // pass, so spacer, phone and bar-code cells keep their adjusted widths.
        drawCell.refresh();
        BaseField field = drawCell.cell.definition;

        if (field.isTwelveType()) {
          cellWidth = panel.settings.minGap;
        } else if (field.isPhoneNumber() || field.isBarCode()) {
          cellWidth += settings.formLineWidth;
        }

        drawCell.setWidth(cellWidth);
      }
    }
  }
}
