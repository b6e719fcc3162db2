/*
 * Handles the search button. It reads each form entry that has a value into two matching arrays,
 * one of keys and one of values, and turns date values into epoch milliseconds. It then sends one
 * InboxSearchRequest for the selector's activity id and the form name. If there is no form, or no
 * entry has a value, a centered toast asks the user to enter a value instead.
 */
package selector.search.form;

import android.app.Activity;
import android.view.View;

import app.kvp.form.FormEntry;
import app.sync.request.InboxSearchRequest;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.AndroidUtils;
import app.util.ArrayUtils;
import app.util.DateUtils2;
import app.util.TextUtils2;

import com.lorvalix.R;

public class SearchClickListener implements View.OnClickListener{
	public final Token syncId;
	public final SearchFormController formController;

	public SearchClickListener(SearchFormController formController, Token syncId) {
		this.formController = formController;
		this.syncId = syncId;
	}

	@Override
	public void onClick(View view) {
		try {
			AndroidUtils.hideKeyboard((Activity) formController.selector);
			formController.tipsView.setVisibility(View.GONE);

			if (formController.formModel != null && formController.formView != null) {
				final int count = formController.formView.getCount();

				// Both arrays grow together, so index i of fields always pairs with index i of
				// values; an entry with a null or empty value adds to neither.
				String[] fields = new String[0];
				String[] values = new String[0];

				for (int i = 0; i < count; i++) {
					final String key;
					String value;

					final FormEntry FormEntry = formController.formView.getEntry(i);
					key = FormEntry.key;
					value = FormEntry.value;
					if (TextUtils2.isNullOrEmpty(value)) continue;

					fields = ArrayUtils.appendElement(fields, key);
					if (FormEntry.valueType.isDateType()) {
						// Date entries are sent as the getTime() milliseconds of the parsed short
						// date, written as a decimal string.
						value = String.valueOf(DateUtils2.parseShortDate(value).getTime());
					}
					values = ArrayUtils.appendElement(values, value);

				}

				if (values.length > 0) {
					long activityId = formController.selector.getActivityId();
					new InboxSearchRequest(activityId, syncId, formController.formModel.formName, fields, values).send();
					// Returning here skips the toast below, which is reached only when nothing was
					// collected.
					return;
				}
			}
			AndroidUtils.makeCenteredToast(SyncService.getResources().getString(R.string.str_enter_value));
		} catch (Exception e) {
		}
	}
}
