/*
 * Shows a field's display text and, when its text view is tapped, opens the linked poll, launches
 * the stored token, or starts an attachment picker. onClick decodes the cell's stored value into a
 * Token through the SecureField definition, and loadPoll then picks the branch. pickAttachment is
 * static, so other code can start the same picker from a CellReference. Every tap branch acts only
 * when the cell's isEditable() returns false.
 */
package app.form.cell2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.contact.activity.ActionBarActivityBase;
import app.form.field.FieldValue;
import app.form.field.SecureField;
import app.form.field.StringValue;
import app.form.state.BoundField;
import app.form.state.CellReference;
import app.form.state.ValueSlot;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.token.Token;
import app.token.TypedToken;
import app.ui.cell.CellPathBundles;
import app.ui.util.ActivityLauncher;
import app.ui.AndroidUtils;
import app.util.ByteStringMap;
import app.chat.poll.PollDialog;

import com.lorvalix.R;

public class AttachmentCell extends SelectableCell {

	public AttachmentCell(final ActionBarActivityBase activity, ValueSlot cell) {
		super(activity, cell, false);
	}

	@Override
	public void refresh() {
		String displayText = cell.getDisplayText();
		setTextValue(displayText, true);
	}

	@Override
	public void onClick(View v) {
		final int viewId = v.getId();
		// Only taps on the text view are handled; taps on any other view in the cell do nothing.
		if (viewId == R.id.textView) {
			AndroidUtils.hideKeyboard((Activity) activity);
			FieldValue value = cell.model;
			boolean readOnly = !cell.isEditable();
			if (value != null) {
				String rawData = ((StringValue) value).value;
				ByteStringMap map = new ByteStringMap();
				map.decode(rawData);
				SecureField def = (SecureField) cell.definition;
				Token token = def.decodeValue(value);
				// With a stored value there are three outcomes: an attachment poll reopens the
				// picker, any other loadable poll opens the poll dialog, and a token with no
				// loadable poll is launched with the cell path as a bundle.
				if (readOnly) {
					PollStateView pollView = ActivityLauncher.loadPoll(token);
					if (pollView != null) {
						if ( ! ActivityLauncher.isAttachmentPoll(pollView)) {
							PollDialog.showDialog(activity, ((PollState) pollView).getCreatorId(), new PollDialog.FixedProvider(pollView), cell.getOptions(), true, true);
						} else {
							pickAttachment(activity, cell.handler);
						}
					} else {
						ActivityLauncher.runWithBundle(activity.getActivityId(), token, CellPathBundles.toBundle(cell.getOptions()));
					}
				}
			} else {
				if (readOnly) {
					pickAttachment(activity, cell.handler);
				}
			}
		}
	}

	/**
	 * The handler must be a BoundField and its definition a SecureField, or the casts throw.
	 * values[0] names the token type to launch, and values[1], if present, is passed as the second
	 * argument. With no values, a toast is shown instead. maxSelection comes from indexOfField,
	 * looked up by form name and label, and is sent as an extra together with the field label.
	 */
	public static void pickAttachment(ActionBarActivityBase activity, CellReference handler) {
		BoundField boundField = (BoundField) handler;
		SecureField fieldDef = (SecureField) boundField.definition;
		String[] values = fieldDef.values;
		if (values != null && values.length > 0) {
			TypedToken type = new TypedToken(values[0]);
			int maxSelection = boundField.owner.owner.indexOfField(boundField.snapshot.formName, boundField.definition.getLabel());
			Bundle cellPathBundle = CellPathBundles.toBundle(boundField.snapshot);
			Intent extras = new Intent();
			extras.putExtra("maxSelection", maxSelection);
			extras.putExtra("fieldLabel", fieldDef.getLabel());
			ActivityLauncher.executeWithExtras(activity.getActivityId(), type, (values.length > 1) ? values[1] : null, cellPathBundle, extras);
		} else {
			AndroidUtils.showToast(R.string.str_nothing_to_see);
		}
	}

}
