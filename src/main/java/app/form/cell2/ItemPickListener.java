/*
 * Receives the index chosen in a picker over a PickerState's contact records. It stores the chosen
 * record's name and id, encoded by ContactField, into the cell and commits. Indices outside 0 to
 * items.size()-1, such as -1, are ignored.
 */
package app.form.cell2;

import app.contact.model.ContactRecord;
import app.form.field.ContactField;
import app.form.field.StringValue;
import app.token.Token;
import c.h.f.b.q0.picker.PickerDialog;

public class ItemPickListener implements PickerDialog.OnSelectListener {
	public final MultiSelectCell.PickerState owner;

	public ItemPickListener(MultiSelectCell.PickerState owner) {
		this.owner = owner;
	}

	@Override
	public void onSelect(int resultCode) {
		if ((resultCode > -1) && (resultCode < owner.items.size())) {
			ContactRecord record = owner.items.get(resultCode);
			Token selected = record.singleId;
			StringValue encoded = ContactField.encode(record.name, selected);
			owner.cell.setValue(encoded.value);
			owner.cell.commit();
		}
	}
}
