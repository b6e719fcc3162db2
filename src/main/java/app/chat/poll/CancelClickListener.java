/*
 * Dismisses the currently shown poll dialog when the cancel button is clicked.
 */
package app.chat.poll;

import android.view.View;

public class CancelClickListener implements View.OnClickListener
{
	public CancelClickListener(PollDialog dialog) {}

	@Override
	public void onClick(View v) {
        PollDialog.current.dismiss();
	}
}
