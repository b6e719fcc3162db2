/*
 * Sends an enterprise change-role request when the picker dialog is confirmed. The request carries
 * the activity id, the chat, the message and the chosen values joined by joinValues(true).
 */
package app.report;

import app.sync.request.EnterpriseChangeRoleRequest;
import app.contact.activity.ActionBarActivityBase;
import c.h.f.b.q0.picker.PickerDialog;
import c.h.f.b.q0.picker.SelectionFormatter;
import app.token.Token;

public final class ReportSender implements PickerDialog.OnConfirmListener {
	public final ActionBarActivityBase store;
	public final Token chatId;
	public final String message;

	public ReportSender(ActionBarActivityBase store, Token chatId, String message) {
		this.store = store;
		this.chatId = chatId;
		this.message = message;
	}

	@Override
	public void onConfirm(SelectionFormatter value) {
		try {
			new EnterpriseChangeRoleRequest(
				store.getActivityId(),
				chatId,
				message,
				value.joinValues(true)
			).send();
		} catch (Exception e) {
			// failures are ignored
		}
	}
}
