/*
 * Builds one horizontal row of a ColumnMeasurer table, the row at optionIndex, with one
 * single-line FormCell per entry of the inherited cellList. createView must run first: it makes
 * the container, adds an optional leading label and registers the panel as the list's callback.
 * The first onChanged creates every cell, sizes it by column and adds it to the container; later
 * calls only resize and refresh the stored cells by entry name. Each pass also colors the row
 * background from the resolved option's state, and the row's listeners select or act on this
 * option.
 */
package form.section.rows;

import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.contact.activity.ActionBarActivityBase;
import app.form.cell.CellBuilder;
import app.form.cell.CellEntry;
import app.form.cell.CellList;
import app.form.cell.ColumnMeasurer;
import app.form.cell.TriState;
import app.form.cell2.FormCell;
import app.form.field.BaseField;
import app.form.state.FormField;
import app.form.state.ValueSlot;

import com.lorvalix.R;

import java.util.HashMap;
import java.util.Map;

public class SectionOptionPanel extends CellBuilder
    implements CellList.Callback {
  /**
   * Created lazily by createView; onChanged fills and colors this same view.
   */
  public LinearLayout container;

  public final ColumnMeasurer panel;
  /**
   * Cells keyed by entry name. The map stays empty until the first onChanged, which is how
   * onChanged tells a first build from an update. Entries that share a name keep only the last
   * cell.
   */
  public Map<String, FormCell> cellViews = new HashMap<String, FormCell>();
  /**
   * Index of this row's option in the model, used to resolve its FormField and choose its suffix
   * text.
   */
  public final int optionIndex;

  public SectionOptionPanel(ColumnMeasurer panel, int optionIndex) {
    super(panel.context, panel.settings);

    this.optionIndex = optionIndex;
    this.panel = panel;
  }

  @Override
  public View createView() {
    if (container == null) {
      container = createRow(context, panel);
      container.setMinimumWidth(panel.settings.baseWidth);
      TriState enumState = panel.valueState;

      // The leading label appears only when the value state is undefined and option 0 is
      // single-valued; otherwise the row starts with its cells.
      if (enumState.isUndefined()) {
        FormField selectedField = enumState.resolve(panel.model, 0);
        if (!selectedField.isMultiValued()) {
          TextView label = panel.createTextView();
          int halfGap = settings.minGapAlt / 2;
          label.setPadding(halfGap, 0, halfGap, 0);
          label.setText(panel.suffixes[optionIndex]);
          // The label spans the shared maxWidth plus its padding so labels line up across rows.
          // For example, maxWidth 120 and minGapAlt 16 give 136.
          label.setWidth(panel.maxWidth + halfGap * 2);
          label.setHeight(settings.formLineWidth);
          label.setOnClickListener(new SectionRowClickListener(this));
          label.setOnLongClickListener(new SectionRowLongClickListener(this));
          container.addView(label);
        }
      }

      // Once registered, list changes call onChanged, which adds to and colors the container built
      // above.
      cellList.callback = this;
    }

    return container;
  }

  @Override
  public void onChanged() {
    Resources resources = panel.context.getResources();
    if (cellViews.isEmpty()) {
      int gapWidth = settings.minGapAlt / 2;

      for(int i = 0; i < cellList.size(); ++i) {
        CellEntry entry = cellList.get(i);
        // Column width comes from the measurer, so each cell lines up with the same entry in other
        // rows.
        int cellWidth = panel.widthOf(entry);
        ValueSlot dataSlot = entry.cell;
        FormCell drawCell = FormCell.createCellWithColors(context, dataSlot, settings);
        drawCell.refresh();
        drawCell.setSingleLine2(true);
        // Hidden cells keep their space only if their name is in the seen set
        boolean show = panel.nameSet.contains(entry.name);
        drawCell.setVisibility(dataSlot.required?
            (show? View.INVISIBLE : View.GONE) : View.VISIBLE);
        View cellView = drawCell.getView();
        cellView.setPadding(gapWidth, 0, gapWidth, 0);
        BaseField label = dataSlot.definition;
        // Twelve-type cells take the fixed minGap width. Phone and bar-code cells get an extra
        // formLineWidth, so a column of 200 with a line of 48 gives 248.
        if (label.isTwelveType()) {
          cellWidth = panel.settings.minGap;
        } else if (label.isPhoneNumber() || label.isBarCode()) {
          cellWidth += settings.formLineWidth;
        }
        // Height is fixed at formLineWidth to match the row height set in createRow.
        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(cellWidth, settings.formLineWidth);
        cellView.setLayoutParams(params);
        drawCell.refresh();
        cellViews.put(entry.name, drawCell);
        // Tip entries still get a stored cell but are never shown.
        if (label.isTip()) {
          cellView.setVisibility(View.GONE);
        } else if (label.isTwelveType()) {
          cellView.setBackgroundColor(context.getResources().getColor(R.color.bkg_secondary));
          ((LinearLayout.LayoutParams) params).leftMargin =
              ((LinearLayout.LayoutParams) params).rightMargin =
              gapWidth * 4;
        }
        TriState valueState = panel.valueState;
        FormField selectedState;
        // Listeners go only on the first view of a row with no leading label, which happens when
        // option 0 is multi-valued; later cells see a non-empty container.
        boolean addListeners = valueState.resolve(panel.model, 0).isMultiValued() && container.getChildCount() == 0;
        if (addListeners) {
          cellView.setOnClickListener(new SectionRowClickListener(this));
          cellView.setOnLongClickListener(new SectionRowLongClickListener(this));
        }
        container.setFocusableInTouchMode(true);
        container.addView(cellView);
        selectedState = valueState.resolve(panel.model, optionIndex);
        FormField selected = selectedState;
        // createView just returns the existing container here. A dirty option (the tapped one)
        // gets the secondary background. Otherwise its maxLength value is used as the color if
        // set, else primary when the state is undefined and secondary when it is not.
        if (selected.dirty) {
          createView().setBackgroundColor(resources.getColor(R.color.bkg_secondary));
        } else {
          createView().setBackgroundColor(selected.maxLength != null? selected.maxLength :
              (valueState.isUndefined() ?
                  resources.getColor(R.color.bkg_primary)
                  : resources.getColor(R.color.bkg_secondary)));
        }
      }
    } else {
      // Update path: reuses the stored cells and reapplies column width, the type adjustments and
      // the row background.
      for(int i = 0; i < cellList.size(); ++i) {
        CellEntry entry = cellList.get(i);
        int cellWidth = panel.widthOf(entry);
        FormCell drawCell = cellViews.get(entry.name);

        ValueSlot state = drawCell.cell;
        if (state == null) {
          continue;
        }
        BaseField field = state.definition;
        drawCell.setWidth(cellWidth);
        ViewGroup.LayoutParams params = drawCell.getView().getLayoutParams();
        if (field.isTwelveType()) {
          cellWidth = panel.settings.minGap;
        } else if (field.isPhoneNumber() || field.isBarCode()) {
          cellWidth += settings.formLineWidth;
        }

        // params.width overrides the plain column width set above with the type-adjusted value,
        // matching the first pass.
        params.width = cellWidth;
        drawCell.refresh();
        drawCell.setSingleLine2(true);
        FormField selectedField = panel.valueState.resolve(panel.model, optionIndex);
        FormField selected = selectedField;
        if (selected.dirty) {
          createView().setBackgroundColor(resources.getColor(R.color.bkg_secondary));
        } else {
          createView().setBackgroundColor(selected.maxLength != null? selected.maxLength :
              (panel.valueState.isUndefined() ?
                  resources.getColor(R.color.bkg_primary)
                  : resources.getColor(R.color.bkg_secondary)));
        }
      }
    }
  }

  /**
   * Also used by SectionRowPanel; the height is fixed at formLineWidth while the width wraps the
   * cells.
   */
  public static LinearLayout createRow(ActionBarActivityBase context, ColumnMeasurer panel) {
    LinearLayout cell = new LinearLayout(context);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, panel.settings.formLineWidth);
    params.gravity = Gravity.CENTER_VERTICAL;
    cell.setOrientation(LinearLayout.HORIZONTAL);
    cell.setLayoutParams(params);

    return cell;
  }
}
