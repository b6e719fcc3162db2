/*
 * Runs after the user answers the delete confirmation. With a channel token, it has the handler
 * queue a "DeleteRow" grid action for the selection, which also refreshes the fragment. It then
 * posts a ForwardMessagesTask named "SyncCentral.removePoll" carrying the session id, contact,
 * channel and force flag. Without a token, only a toast is shown and nothing changes.
 */
package app.browser.votes;

import app.dialog.CheckedCallback;
import app.sync2.ForwardMessagesTask;
import app.sync2.SyncService;
import app.table.model.SelectionSet;
import app.token.Token;
import app.ui.AndroidUtils;

import com.lorvalix.R;

public class RemovePollCallback implements CheckedCallback {
	public final RowActionHandler handler;
	public final Token channel;
	public final VotesTableFragment fragment;
	public final SelectionSet selection;
	public final long sessionId;

	public RemovePollCallback(RowActionHandler handler, Token id,
							  VotesTableFragment fragment,
							  SelectionSet selectionSet, long sessionId) {
		this.channel = id;
		this.fragment = fragment;
		this.selection = selectionSet;
		this.sessionId = sessionId;
		this.handler = handler;
	}

	@Override public void accept(final boolean force) {
		if (this.channel != null) {
			handler.sendAction(fragment, "DeleteRow", selection);
			ForwardMessagesTask forwardTask = new ForwardMessagesTask(sessionId, this.handler.controller.contact, channel, force);
			SyncService.postNormal("SyncCentral.removePoll", forwardTask);
		} else {
			AndroidUtils.showToast(R.string.str_could_not_update);
		}
	}
}
