/*
 * Builds the search form inside the selector's toolbar from the first form in the given list. Each
 * key of that form becomes one entry, with its allowed values and its date or time suggestions,
 * and a FormAdapter's recycler view shows the entries in the search panel. The constructor then
 * sizes the toolbar to fit the fields and wires the back and search buttons to listeners. Those
 * listeners read this controller's public selector, formView, formModel and tipsView fields. Last,
 * it starts an animated tip beside the search button.
 */
package selector.search.form;

import android.view.View;
import android.view.ViewGroup;

import app.chat.forward.BrowseChannel;
import app.form.field.BaseField;
import app.kvp.form.FormAdapter;
import app.kvp.form.FormEntries;
import app.sync2.SyncService;
import app.token.Token;
import report.filter.Filter2;

import com.lorvalix.R;
import com.lorvalix.view.base.comps.TipsView;
import com.lorvalix.view.base.emoji.EmojiTextView;
import com.lorvalix.view.selector.search.advance.SelectorFormSearchAdvance;

import java.util.List;
import java.util.Set;

public class SearchFormController {
	public final SelectorFormSearchAdvance selector;
	public FormEntries formView;
	public BrowseChannel.FormIndex formModel;
	public TipsView tipsView;
	/**
	 * Read once when the class loads, so SyncService resources must be available by then.
	 */
	public static int defaultButtonSize = (int) SyncService.getResources().getDimension(R.dimen.default_button_size);

	public SearchFormController(SelectorFormSearchAdvance selector, final View toolbar, Token syncId, List<BrowseChannel.FormData> tableNames) {
		this.selector = selector;
		EmojiTextView title = (EmojiTextView) toolbar.findViewById(R.id.titleFormName);
		// Only the first table is used; an empty list makes get(0) throw before any view is built.
		title.setText(toolbar.getResources().getString(R.string.str_search) + " > " + tableNames.get(0).formName);

		BrowseChannel.FormData formData = tableNames.get(0);
		formModel = new BrowseChannel.FormIndex(formData);

		Set<String> keys = formModel.keys();
		int defaultfFormLineHeight = (int) SyncService.getResources().getDimension(R.dimen.default_form_line);
		int defaultPentaButtonSize = (int) SyncService.getResources().getDimension(R.dimen.default_penta_button_size);

		final ViewGroup FormPanel = (ViewGroup) toolbar.findViewById(R.id.panelSearch);
		BrowseChannel.FormIndex value = formModel;
		// Clearing the panel first keeps a rebuilt form from stacking on top of earlier views.
		FormPanel.removeAllViews();

		formView = new FormEntries();


		final Set<String> keyList = value.keys();

		for (String key : keyList) {
			final String[] valueList = value.getAllowedValues(key).toArray(new String[0]);
			final BaseField fieldType = value.getAttribute(key);

			String[] suggestions = null;
			// Date fields get the shared date keyword list, time fields the single SelectTime
			// suggestion, and every other field no suggestions.
			if (fieldType.isDateType()) {
				suggestions = Filter2.dateKeywordList;
			} else if (fieldType.type.equals("time")) {
				suggestions = new String[]{"SelectTime"};
			}
			formView.addEntry(key, value.normalize(key), fieldType, null, null, null, valueList, suggestions, selector);
		}

		FormAdapter adapter = new FormAdapter(	selector, formView);
		View formAdapterView = adapter.recyclerView;
		FormPanel.addView(formAdapterView);
		// The height is two button sizes plus one form line per key, capped at the penta button
		// size. For example, a button of 48, a line of 40 and 3 keys give 96 + 120 = 216, which is
		// kept unless the cap is smaller.
		int panelHeight = defaultButtonSize * 2 + keys.size() * defaultfFormLineHeight;
		if (panelHeight > defaultPentaButtonSize) panelHeight = defaultPentaButtonSize;
		View panelFieldSearch = toolbar;
		// The new height is written into the toolbar's existing layout params rather than into a
		// new params object.
		panelFieldSearch.getLayoutParams().height = panelHeight;

		View imgBack = panelFieldSearch.findViewById(R.id.back_button);
		imgBack.setOnClickListener(new BackClickListener(this));

		tipsView = (TipsView) panelFieldSearch.findViewById(R.id.tipsView);
		tipsView.setTextWithDirection(R.string.str_click_search, TipsView.Direction.RIGHT);
		tipsView.animateArrow();

		View searchButton = panelFieldSearch.findViewById(R.id.search);
		searchButton.setOnClickListener(new SearchClickListener(this, syncId));
	}
}
