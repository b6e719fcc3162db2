/*
 * A multi-select cell that adds no behavior of its own and only passes its arguments on.
 */
package app.form.cell2;

import app.contact.activity.ActionBarActivityBase;
import app.form.state.ValueSlot;

/**
 * Text field.
 */
public class TextCell extends MultiSelectCell
{
	public TextCell(ActionBarActivityBase context, ValueSlot cell)
	{
		super(context, cell);
	}
}
