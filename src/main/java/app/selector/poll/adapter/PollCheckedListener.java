/*
 * Enforces maxSelection for poll check boxes. A new check that would exceed the limit is undone
 * with a centred toast showing the limit; any other change goes to onItemChecked.
 */
package app.selector.poll.adapter;

import android.widget.CompoundButton;

import app.ui.AndroidUtils;

import com.lorvalix.R;

public class PollCheckedListener implements CompoundButton.OnCheckedChangeListener
{
	public final PollSelectorAdapter adapter;
	public final PollHolder holder;

	public PollCheckedListener(PollSelectorAdapter adapter, PollHolder holder)
	{
		this.adapter = adapter;
		this.holder = holder;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		int numChecked = adapter.countChecked();

		// Example with maxSelection 3 and three positions checked: checking a fourth unchecked
		// position gives 3 >= 3 and is rejected. Unchecking, or rechecking a position already
		// stored as true, passes through. A missing position reads as false.
		if (numChecked >= adapter.maxSelection && isChecked && !adapter.checkedStates.get(holder.getAdapterPosition()))
		{
			String msg = adapter.hostActivity.getString(R.string.arg_you_can_select_maximum_post);
			AndroidUtils.makeCenteredToast(String.format(msg, adapter.maxSelection));
			buttonView.setChecked(false);
			return;
		}
		adapter.onItemChecked(adapter, holder, isChecked);
	}
}
