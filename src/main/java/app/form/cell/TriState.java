/*
 * Holds a nullable Boolean and maps it onto a row group: true picks the group's previous field,
 * false the next, and null the item at the given index.
 */
package app.form.cell;

import app.form.state.FormField;
import app.form.state.RowGroup;

/**
 * Tri state.
 */
public class TriState
{
	public Boolean state;

	/**
	 * The item index is read only when the state is undefined.
	 */
	public FormField resolve(RowGroup rowGroup, int itemIndex)
	{
		FormField formField;
		if (isTrue()) {
			formField = rowGroup.getGroup().previous;
		}
		else if (isFalse()) {
			formField = rowGroup.getGroup().next;
		}
		else {
			formField = rowGroup.items[itemIndex];
		}
		return formField;
	}

	public boolean isTrue()
	{
		return (state != null && state);
	}

	public boolean isFalse()
	{
		return (state != null && !state);
	}

	public boolean isUndefined()
	{
		return (state == null);
	}
}
