/*
 * Computes shared column widths for a row group by building a throwaway option panel for each
 * resolved form field and keeping, per cell name, the widest clamped width seen. The TriState
 * picks the fields: the group's previous or next field when defined, or every item when undefined.
 * The constructor sets the prefix, text view, suffix array and state, in that order, before
 * calling measure().
 */
package app.form.cell;

import android.view.LayoutInflater;
import android.widget.TextView;

import app.contact.activity.ActionBarActivityBase;
import app.ui.cell.FormMetrics;
import app.form.state.BoundField;
import app.form.state.FormField;
import app.form.state.RowGroup;
import app.ui.AndroidUtils;
import form.section.rows.SectionOptionPanel;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ColumnMeasurer
{
	public final ActionBarActivityBase context;
	public final FormMetrics settings;
	public final RowGroup model;
	/**
	 * Text that the item names begin with. Only the part after it is measured as a suffix.
	 */
	public final String labelPrefix;
	public final TriState valueState;
	/**
	 * Sized to the item count when undefined, else 1, which matches the loop bound in measure().
	 */
	public final String[] suffixes; // item suffixes
	public boolean editable;

	public TextView textView;
	public final Map<String,Integer> widths = new HashMap<>();
	/**
	 * Never cleared by measure(), so names collected in one call stay for the next.
	 */
	public final Set<String> nameSet = new HashSet<>();

	/**
	 * The label column width: the widest of prefix and suffixes plus the gap, capped at wideWidth.
	 */
	public int maxWidth;

	public ColumnMeasurer(ActionBarActivityBase context,
		FormMetrics settings, RowGroup model,
		TriState valueState, boolean editable)
	{
		this.context = context;
		this.settings = settings;
		this.model = model;
		if (valueState.isTrue()) {
			// Uses the constructor argument because the valueState field is not yet assigned here.
			labelPrefix = model.getGroup().previous.name;
		}
		else if (valueState.isFalse()) {
			labelPrefix = model.getGroup().next.name;
		}
		else {
			labelPrefix = model.getName();
		}
		textView = createTextView();
		// valueState is assigned after this line but before measure(), which reads it.
		this.suffixes = new String[valueState.isUndefined() ? model.items.length : 1];
		this.valueState = valueState;
		this.editable = editable;
		measure();
	}

	/**
	 * Creates and returns a properly configured text view
	 * used to measure rendered string dimensions.
	 *
	 * @return The text view.
	 */
	public TextView createTextView()
	{
		LayoutInflater inflater = context.getLayoutInflater();
		TextView textView = (EmojiTextView)inflater.inflate(R.layout.form_cell_selectable, null, false);
		textView.setTextColor(context.getResources().getColor(R.color.syncapp_text_3));
		AndroidUtils.setLocaleTextDirection(textView);
		return textView;
	}

	/**
	 * Unboxes the stored width, so a name that was never measured throws NullPointerException.
	 */
	public int widthOf(CellEntry entry)
	{
		return widths.get(entry.name);
	}

	public void measure()
	{
		// Only the widths map is cleared, so repeated calls rebuild widths but keep nameSet.
		widths.clear();
		int nItems = valueState.isUndefined() ? model.items.length : 1;

		FormMetrics metrics = settings;
		int dimWidth = metrics.minGapAlt;
		int maxWidth = metrics.wideWidth;
		int buttonWidth = metrics.buttonSize;

		String labelText = labelPrefix;
		int labelWidth = AndroidUtils.setTextAndMeasure(textView, labelText) + dimWidth;

		for (int nItem = 0; nItem < nItems; ++nItem) {

			FormField formField = valueState.resolve(model, nItem);
			labelText = formField.name;
			// Each resolved field's name must be at least as long as the prefix, or substring
			// throws. Prefix "Size" and name "Size L" give the suffix " L".
			String suffix = labelText.substring(labelPrefix.length(), labelText.length());
			suffixes[nItem] = suffix;

			labelWidth = Math.max(labelWidth, AndroidUtils.setTextAndMeasure(textView, suffix) + dimWidth);

			Set<String> cellNameSet = formField.getCellNames();
			for (String cellName : cellNameSet) {
				if (nameSet.contains(cellName)) {
					continue;
				}
				BoundField boundField = (BoundField)formField.getCellByName(cellName);
				// Only bound fields that are not disabled are added to the set.
				if (boundField != null && !boundField.rules.disabled) {
					nameSet.add(cellName);
				}
			}

			// A panel is built only to measure its entries. Removed names are null, so none are
			// dropped.
			CellBuilder cellBuilder = new SectionOptionPanel(this, formField.index);
			cellBuilder.populate(formField, cellNameSet, null);
			CellList cellList = cellBuilder.cellList;
			for (int nIndex = 0; nIndex < cellList.size(); ++nIndex) {
				CellEntry cellEntry = cellList.get(nIndex);

				// With a value width of 80, label 50 and gap 10, the width is 90. The cap at
				// maxWidth comes first, then the floor at buttonWidth, so buttonWidth wins if it
				// is larger. An earlier 120 for the same name then keeps 120.
				int width = Math.max(cellEntry.valueWidth, cellEntry.labelWidth) + dimWidth;
				width = Math.min(maxWidth, width);
				width = Math.max(buttonWidth, width);

				Integer prevValue = widths.get(cellEntry.name);
				if (prevValue != null) {
					width = Math.max(prevValue, width);
				}
				widths.put(cellEntry.name, width);
			}
		}
		// The local maxWidth shadows the field, so the field is set only here.
		this.maxWidth = Math.min(maxWidth, labelWidth);
	}
}
