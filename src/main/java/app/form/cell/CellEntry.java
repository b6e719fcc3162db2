/*
 * Pairs a cell name with its value slot and holds the label and value widths that CellMeasure
 * fills in.
 */
package app.form.cell;

import app.form.state.ValueSlot;

public class CellEntry
{
	public final String name;
	public final ValueSlot cell;
	public int labelWidth;
	public int valueWidth;

	public CellEntry(String name, ValueSlot cell)
	{
		this.name = name;
		this.cell = cell;
	}
}
