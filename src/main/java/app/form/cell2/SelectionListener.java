/*
 * Applies a picked color to the owning color cell.
 */
package app.form.cell2;

import c.h.f.b.q0.picker.PickerDialog;

public class SelectionListener implements PickerDialog.OnSelectListener
{
	public final ColorCell owner;

	public SelectionListener(ColorCell owner)
	{
		this.owner = owner;
	}

	@Override
	public void onSelect(int color)
	{
		// The color is applied only when isEditable() returns false.
		if (!owner.cell.isEditable()) {
			owner.setValue(Integer.valueOf(color));
		}
	}
}
