/*
 * Passes every radio-button change for a poll row straight to PollSelectorAdapter.onItemChecked.
 * Unlike the check-box listener, it applies no selection limit, because single choice is handled
 * inside onItemChecked.
 */
package app.selector.poll.adapter;

import android.widget.CompoundButton;

public class PollRadioListener implements CompoundButton.OnCheckedChangeListener
{
	public final PollSelectorAdapter adapter;
	public final PollHolder holder;

	public PollRadioListener(PollSelectorAdapter adapter, PollHolder holder)
	{
		this.adapter = adapter;
		this.holder    = holder;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		adapter.onItemChecked(adapter, holder, isChecked);
	}
}
