/*
 * Keeps a single radio checked across the forward dialog's rows and records the checked row's id
 * in the helper.
 */
package app.forward.select;

import android.widget.CompoundButton;
import android.widget.RadioButton;

public class RadioCheckListener implements CompoundButton.OnCheckedChangeListener {

	public final ForwardDialogHelper.ContactListAdapter adapter;
	public final ForwardDialogHelper.ContactViewHolder holder;

	public RadioCheckListener(ForwardDialogHelper.ContactListAdapter adapter, ForwardDialogHelper.ContactViewHolder holder) {
		this.adapter = adapter;
		this.holder = holder;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			if (null != this.adapter.selectedRadio) {
				// Unchecking the previous radio calls that radio's own listener with false, which
				// changes nothing; the id is then read at the holder's current adapter position.
				this.adapter.selectedRadio.setChecked(false);
			}
			this.adapter.helper.selectedId = this.adapter.contactIds.get(holder.getAdapterPosition());
			this.adapter.selectedRadio = (RadioButton) buttonView;
		}
	}
}
