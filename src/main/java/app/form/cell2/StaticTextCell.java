/*
 * A read-only label cell: the constructor sets its text once from an override lookup, and
 * refresh() only recolors it.
 */
package app.form.cell2;

import android.view.View;

import app.model.ref.OverrideMap;
import app.contact.activity.ActionBarActivityBase;
import app.form.state.ValueSlot;
import app.util.StringUtils;

import com.lorvalix.R;

/**
 * Static text cell.
 */
public class StaticTextCell extends SelectableCell
{
	public StaticTextCell(ActionBarActivityBase context, ValueSlot cell, String labelText)
	{
		super(context, cell, true);
		// "Price (USD)" becomes "Price", and a hidden or dirty cell shows "*Price".
		String name = OverrideMap.lookup(labelText).replace("(USD)", "").trim();
		textView.setText(cell.hidden || cell.dirty ? StringUtils.concat("*", name) : name);
		// Removing the background leaves only the text visible.
		textView.setBackgroundDrawable(null);
	}

	@Override
	public View getView()
	{
		return textView;
	}

	@Override
	public void setWidth(int width)
	{
		textView.setWidth(width);
	}

	@Override
	public void setVisibility(int visibility)
	{
		textView.setVisibility(visibility);
	}

	@Override
	public void setMinHeight2(int height)
	{
		textView.setHeight(height);
	}

	@Override
	public void refresh()
	{
		// The twelve type always gets the fixed color. The others are colored by applyColors()
		// with the negated isEditable() value.
		if (cell.definition.isTwelveType()) {
			int pressedTextColor = activity.getResources().getColor(R.color.syncapp_text_2);
			textView.setTextColor(pressedTextColor);
			textView.refreshDrawableState();
		}
		else {
			applyColors(!cell.isEditable(), textView);
		}
	}

	@Override
	public void onClick(View view)
	{
	}
}
