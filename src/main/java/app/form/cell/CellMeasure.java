/*
 * Measures the rendered widths of a panel's labels and values with one off-screen text view.
 * measure() records each entry's widths and sets the panel's label column width and the space left
 * for values.
 */
package app.form.cell;

import android.view.LayoutInflater;
import android.widget.TextView;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

import app.ui.cell.FormMetrics;
import app.form.field.BaseField;
import app.form.state.ValueSlot;
import app.ui.AndroidUtils;

import java.util.List;

/**
 * Cell measure.
 */
public class CellMeasure
{
	public final FormMetrics settings;
	/**
	 * One inflated view, reused for every measurement, so each call overwrites its text.
	 */
	public final TextView view; // used to compute view dimensions...
	public int width;
	public int height;

	public CellMeasure(CellBuilder builder)
	{
		settings = builder.settings;
		LayoutInflater inflater = builder.context.getLayoutInflater();
		view = (EmojiTextView)inflater.inflate(R.layout.form_cell_selectable, null, false);
	}

	/**
	 * Measures the label and value widths of each entry;
	 * the label column takes the widest label, limited by the column width.
	 */
	public void measure(List<CellEntry> entries)
	{
		// The width is reset so that each call starts from the current entries only.
		width = 0;
		for (CellEntry entry : entries) {
			ValueSlot cell = entry.cell;
			BaseField definition = cell.definition;
			String text = definition.getLabel();
			int labelWidth = AndroidUtils.setTextAndMeasure(view, text);
			if (labelWidth > width) {
				width = labelWidth;
			}

			text = cell.getDisplayText();
			int valueWidth;
			// When the display text is null or empty, the raw text is measured instead.
			if (text != null && !text.isEmpty()) {
				valueWidth = AndroidUtils.setTextAndMeasure(view, text);
			}
			else {
				text = cell.getText();
				valueWidth = AndroidUtils.setTextAndMeasure(view, text);
			}

			entry.labelWidth = labelWidth;
			if (definition.isQuantity()) {
				// Quantity fields reserve room for two buttons: a 60 px value with buttonSize 30
				// becomes 120.
				valueWidth += 2 * settings.buttonSize;
			}
			entry.valueWidth = valueWidth;
		}
		// Labels of 120 and 180 with columnWidth 150 give a width of 150, and with baseWidth 400
		// the height is 250.
		width = Math.min(width, settings.columnWidth);
		height = settings.baseWidth - width;
	}
}
