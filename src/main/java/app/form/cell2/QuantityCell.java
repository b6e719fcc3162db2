/*
 * Wraps a QuantityView that edits a whole-number field with the field's prefix, suffix and bounds.
 * Changes from the view are truncated to a long and compared with the stored LongValue, and they
 * are written and committed only when different. refresh pushes the display text back into the
 * view.
 */
package app.form.cell2;

import android.view.View;

import app.contact.activity.ActionBarActivityBase;
import app.form.field.LongValue;
import app.form.field.QuantityField;
import app.form.state.ValueSlot;
import app.util.TextUtils2;
import app.util.Utils;

import com.lorvalix.view.base.comps.QuantityView;

public class QuantityCell extends FormCell {

	public QuantityView quantityView;
	public QuantityField quantityField;
	public String prefix;
	public String suffix;

	public QuantityCell(ActionBarActivityBase activity, ValueSlot cell) {
		super(activity, cell);
		quantityField = ((QuantityField) cell.definition);
		prefix = quantityField.prefix();
		suffix = quantityField.suffix();
		quantityView = new QuantityView(activity);
		quantityView.initViews();
		// The view is set read-only with the result of isEditable().
		quantityView.setReadOnly(cell.isEditable());
		quantityView.setQuantityChangeListener(new QuantityView.QuantityChangeListener() {
			@Override
			public void onQuantityChanged(QuantityView view, String value, double numericValue) {
				Long current = currentValue(QuantityCell.this);
				// Empty text stores null; otherwise the double is cast to long, so 2.9 becomes 2.
				Long next = TextUtils2.isNullOrEmpty(value) ? null : (Long.valueOf((long) numericValue));
				// An unchanged value causes no write and no commit.
				if( ! Utils.equalsSafe(current, next)) {
					QuantityCell.this.cell.setValue(next);
					QuantityCell.this.cell.commit();
				}
			}
			@Override
			public boolean canChange() {
				return false;
			}
		});
		// values[0] and values[1] give the minimum and maximum as long text. A missing or empty
		// entry falls back to 0 and 1000000000, and non-numeric text throws NumberFormatException.
		String minText = quantityField.values.length > 0 ? quantityField.values[0] : null;
		quantityView.setMinValue(minText != null && minText.length() != 0 ? Long.parseLong(minText) : 0L);
		String maxText = quantityField.values.length > 1 ? quantityField.values[1] : null;
		quantityView.setMaxValue(maxText != null && maxText.length() != 0 ? Long.parseLong(maxText) : 1000000000L);
		quantityView.setPrefix(prefix);
		quantityView.setSuffix(suffix);
		quantityView.applyLengthFilter();
	}

	@Override
	public void setMinHeight2(int minHeight) {
		quantityView.getEditText().setMinHeight(minHeight);
	}

	@Override
	public View getView() {
		return quantityView;
	}

	@Override
	public void setWidth(int width) {
		quantityView.getLayoutParams().width = width;
		quantityView.invalidate();
	}

	@Override
	public void setSingleLine2(boolean single) {
		quantityView.getEditText().setSingleLine(single);
	}

	@Override
	public void setVisibility(int visibility) {
		quantityView.setVisibility(visibility);
	}

	@Override
	public void refresh() {
		String displayText = cell.getDisplayText();
		quantityView.setValue(displayText);
	}

	/**
	 * Returns null when the slot has no model; a model that is not a LongValue throws
	 * ClassCastException.
	 */
	public static Long currentValue(QuantityCell cell) {
		return (cell.cell.model != null ? Long.valueOf(((LongValue) cell.cell.model).value) : null);
	}

}
