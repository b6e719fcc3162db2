/*
 * Renders a phone number field as an inflated row holding a text view and a call button, and
 * offers ways to fill it: a number selector activity, a contact selector via PhoneOptionListener,
 * or the user's own number. Taps on the text go through CellClickListener and taps on the button
 * through ActionClickListener. showPhoneOptions opens the selector directly when a value exists
 * and otherwise shows a three-item menu. Filling in the own number can also write the saved name
 * into the neighbouring name cell found by findNameCell. The call button is shown only while the
 * cell has a value.
 */
package app.form.cell2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import app.contact.activity.ActionBarActivityBase;
import app.aliases.ColumnAliases;
import app.form.field.BaseField;
import app.form.field.FieldValue;
import app.form.field.PhoneNumberField;
import app.form.state.BoundField;
import app.form.state.FormController;
import app.form.state.FormField;
import app.form.state.ValueSlot;
import app.model.ref.Version;
import app.sync2.SyncService;
import app.ui.cell.CellPathBundles;
import app.ui.util.ActivityLauncher;
import app.ui.AndroidUtils;
import app.ui.util.SelfPrefs;
import app.util.TextUtils2;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;
import com.lorvalix.view.selector.phone.SelectorPhoneNumber;

import java.util.ArrayList;
import java.util.List;

public class PhoneCell extends FormCell {

	public EmojiTextView phoneText;
	public View callButton;
	public View view;

	public PhoneCell(ActionBarActivityBase activity, ValueSlot cell) {
		super(activity, cell);
		LayoutInflater layoutInflater = activity.getLayoutInflater();
		// The layout is inflated without a parent, so its layout parameters are set explicitly to
		// full width and wrapped height.
		view = layoutInflater.inflate(R.layout.form_cell_phone, null, false);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(layoutParams);

		phoneText = view.findViewById(R.id.textView);
		// The slot's text becomes the hint only when it is non-null.
		final String hint = cell.getText();
		if (hint != null) {
			phoneText.setHint(hint);
		}

		phoneText.setOnClickListener(new CellClickListener(this));
		phoneText.setMaxLines(10);
		phoneText.setEllipsize(TextUtils.TruncateAt.END);
		AndroidUtils.setLocaleTextDirection(phoneText);
		AndroidUtils.disableSelectionMenuText(phoneText);
		callButton = view.findViewById(R.id.btn_reachOut);
		callButton.setVisibility((cell.model != null) ? View.VISIBLE : View.GONE);
		callButton.setOnClickListener(new ActionClickListener(this, activity));
		// When isEditable() returns true, the text view loses its background drawable.
		if (cell.isEditable()) {
			phoneText.setBackgroundDrawable(null);
		}
	}

	public static void openPhoneSelector(PhoneCell cell) {
		cell.launchPhoneSelector();
	}

	public static void autoPickSelf(PhoneCell cell) {
		cell.fillSelfNumber();
	}

	@Override
	public void setMinHeight2(int height) {
		phoneText.setMinHeight(height);
	}

	@Override
	public View getView() {
		return view;
	}

	@Override
	public void setWidth(int width) {
		view.getLayoutParams().width = width;
		view.invalidate();
	}

	@Override
	public void setSingleLine2(boolean single) {
		phoneText.setSingleLine(single);
	}

	@Override
	public void setVisibility(int visibility) {
		view.setVisibility(visibility);
	}

	/** Launches the number selector with the current number(s). */
	public final void launchPhoneSelector() {
		String[] numbers = null;
		FieldValue value = cell.model;
		if (value != null) {
			// At most one number is passed: the model's toString(), or a null array when the cell
			// is empty.
			numbers = new String[]{value.toString()};
		}
		ActionBarActivityBase activity = this.activity;
		String label = cell.definition.getLabel();
		Bundle cellPath = CellPathBundles.toBundle(cell.getOptions());
		Intent next = new Intent(activity, SelectorPhoneNumber.class);
		next.putExtra("Title", label);
		next.putExtra("phoneNumbers", numbers);
		next.putExtra("CellPath", cellPath);
		// Results come back to the activity under request code 1053, the same code
		// PhoneOptionListener uses for the contact selector.
		activity.startActivityForResult(next, 1053);
	}

	/**
	 * Takes the name and number from the cache returned by getFavoriteCache. A non-empty name is
	 * written into the name cell that follows a phone cell in the same form, and that cell is
	 * marked pending. The phone value is then set without a commit, so callers commit themselves,
	 * as PhoneOptionListener does.
	 */
	public final void fillSelfNumber() {
		SelfPrefs prefs = ActivityLauncher.getFavoriteCache();
		String name = prefs.getName();
		Version phone = prefs.getPhoneNumber();

		if (!TextUtils2.isNullOrEmpty(name)) {
			FormController form = cell.getSection();
			if (form != null) {
				FormField nameSect = form.findFormByName(this.cell.getOptions().formName);
				BoundField cellName = PhoneCell.findNameCell(nameSect);
				if (cellName != null) {
					cellName.setValue(name);
					cellName.pending = true;
				}
			}
		}

		cell.setValue(phone.encode());
	}

	@Override
	public void refresh() {
		String phoneText = cell.getDisplayText();
		boolean firstContact = false;
		// If the number is empty and the field's first value is "Auto pick self", the own number
		// is filled in when isEditable() returns false, and the slot's handler is marked pending.
		// Every other empty case clears the text.
		if (TextUtils2.isNullOrEmpty(phoneText)) {
			PhoneNumberField def = (PhoneNumberField) cell.definition;
			String[] values = def.values;
			if ((values != null) && (values.length > 0) && "Auto pick self".equals(values[0])) {
				firstContact = true;
			}
			if (firstContact && !cell.isEditable()) {
				fillSelfNumber();
				phoneText = cell.getDisplayText();
				this.phoneText.setText(phoneText);
				// The handler must be a BoundField here, or the cast throws.
				BoundField cellHandler = (BoundField) cell.handler;
				cellHandler.pending = true;
			} else {
				this.phoneText.setText("");
			}
		} else {
			this.phoneText.setText(phoneText);
		}
		applyColors(!cell.isEditable(), this.phoneText);

		callButton.setVisibility(cell.model == null ? View.GONE : View.VISIBLE);
	}

	/** Returns the first name-like cell that directly follows a phone number cell. */
	public static BoundField findNameCell(FormField sect) {
		BoundField previous = null;
		List<BoundField> boundFields = new ArrayList<BoundField>(sect.getCells());
		int count = boundFields.size();
		for (int i = 0; i < count; i++) {
			BoundField iterCell = boundFields.get(i);
			BaseField iterDef = iterCell.definition;
			String label = iterDef.getLabel().toLowerCase();
			// A cell qualifies only when three things hold: its type passes isFifteenType or
			// isZeroType, its lowercase label is a person alias or contains "name", and the cell
			// directly before it is a phone number. For example, cells [Phone, Full Name] return
			// Full Name, while [Full Name, Phone] return null.
			if ((iterDef.isFifteenType() || iterDef.isZeroType()) && (ColumnAliases.personAliases.hasAlias(label) || label.contains("name"))
					&& previous != null && previous.definition.isPhoneNumber()) {
				return iterCell;
			}
			previous = iterCell;
		}
		return null;
	}

	/**
	 * Does nothing when isEditable() returns true. The menu's item order must match the indices
	 * that PhoneOptionListener handles: 0 for contacts, 1 for the number selector, 2 for the own
	 * number.
	 */
	public static void showPhoneOptions(PhoneCell callback) {
		if ( ! callback.cell.isEditable()) {
			AndroidUtils.hideKeyboard((Activity) callback.activity);
			if ((callback.cell.model != null)) {
				callback.launchPhoneSelector();
			} else {
				Resources rs = SyncService.getResources();
				String[] items = rs.getStringArray(R.array.str_arr_select_phone_number);
				AlertDialog.Builder builder = new AlertDialog.Builder(callback.activity);
				PhoneOptionListener lstner = new PhoneOptionListener(callback);
				builder.setItems(items, lstner);
				builder.show();
			}
		}
	}

}
