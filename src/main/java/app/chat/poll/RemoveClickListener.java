/*
 * Passes the dialog's item state to the host's remove callback, then dismisses the current poll
 * dialog, closing the poll view.
 */
package app.chat.poll;

import android.view.View;

public class RemoveClickListener implements View.OnClickListener
{
	public final PollDialog dialog;

	public RemoveClickListener(PollDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
        ((PollDialog.VoteListener)dialog.host).onRemove(dialog.itemState);
        PollDialog.current.dismiss();
	}
}
