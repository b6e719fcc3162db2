/*
 * Shows a link field's display text and handles taps. With no value, and only when isEditable()
 * returns false, it opens a poll selector for the cell. With a value, it reads a token from key 1
 * of the stored byte-keyed map. It then opens the poll dialog if that token loads as a poll, or
 * launches the token with the cell path otherwise.
 */
package app.form.cell2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import app.chat.poll.PollDialog;
import app.contact.activity.ActionBarActivityBase;
import app.form.field.FieldValue;
import app.form.field.StringValue;
import app.form.state.ValueSlot;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.util.StringUtils;
import app.token.Token;
import app.ui.cell.CellPathBundles;
import app.ui.util.ActivityLauncher;
import app.ui.AndroidUtils;
import app.util.ByteStringMap;

/** App Link cell. Represents link fields. */
public class LinkCell2 extends SelectableCell {

	public LinkCell2(ActionBarActivityBase activity, ValueSlot cell) {
		super(activity, cell, false);
	}

	@Override
	public void refresh() {
		setTextValue(cell.getDisplayText(), true);
	}

	@Override
	public void onClick(View v) {
		AndroidUtils.hideKeyboard((Activity) activity);
		FieldValue model = cell.model;
		if (model == null) {
			if ( !cell.isEditable()) {
				String fieldName = cell.definition.getLabel();
				int maxSelection = cell.getSection().indexOfField(cell.getOptions().formName, fieldName);
				Bundle path = CellPathBundles.toBundle(cell.getOptions());
				ActivityLauncher.openPollSelector(activity, path, maxSelection, fieldName);
			}
		} else {
			ByteStringMap map = new ByteStringMap(((StringValue) model).value);
			Token token = Token.parseTokenOrNull(map.getValueFor((byte) 1));
			String name = map.getValueFor((byte) 2);
			PollStateView pollView = ActivityLauncher.loadPoll(token);
			if (pollView != null) {
				PollDialog.FixedProvider provider = new PollDialog.FixedProvider(pollView);
				// Unlike the empty case, a stored link opens whatever isEditable() returns, and
				// that flag is passed inverted to the dialog.
				PollDialog.showDialog(activity, ((PollState) pollView).getCreatorId(), provider, cell.getOptions(), !cell.isEditable(), true);
			} else {
				ActivityLauncher.runWithBundle(activity.getActivityId(), token, CellPathBundles.toBundle(cell.getOptions()));
			}
		}
	}

}
