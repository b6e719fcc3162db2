/*
 * Passes the dialog's item state to the host's edit callback, then dismisses the current poll
 * dialog.
 */
package app.chat.poll;

import android.view.View;

public class EditClickListener implements View.OnClickListener
{
	public final PollDialog dialog;

	public EditClickListener(PollDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
        ((PollDialog.VoteListener)dialog.host).onEdit(dialog.itemState);
        PollDialog.current.dismiss();
	}
}
