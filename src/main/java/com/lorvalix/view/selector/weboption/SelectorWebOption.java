/*
 * Shows an option group as a list the user picks from and returns the picked options in the launch
 * intent. registerActions reads the extras, settles single or multiple choice, fills the
 * SelectorAdapter and puts the preselected options into its selection. Whenever the selection
 * changes, updateSubtitle rewrites the toolbar subtitle and stores the current summary in the
 * launch intent. finishSelection stores the summary again and returns that intent. The toolbar's
 * search narrows the adapter's filtered data source, and its sort action opens a dialog that edits
 * sortOrder.
 */
package com.lorvalix.view.selector.weboption;

import android.app.AlertDialog;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.Spinner;

import app.contact.activity.ActionToolbar;
import app.core.model.web.ClusterItem;
import app.core.model.web.OptionGroup;
import app.core.model.web.PayloadItem;
import app.library.tree.FilterNode;
import app.selector.weboption.list.CancelClickListener;
import app.selector.weboption.list.ConfirmClickListener;
import app.selector.weboption.list.DismissClickListener;
import app.selector.weboption.list.SelectableItem;
import app.selector.weboption.list.SelectorAdapter;
import app.selector.weboption.list.SortConfirmClickListener;
import app.serialization.JsonObject;
import app.token.Token;
import app.ui.selector.BaseActivity;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;

import java.util.Arrays;
import java.util.List;

/**
 * Picks one or more options of a web cell. The options come as the JSON of an OptionGroup in the
 * "OptionGroup" extra; "SelectedIds" preselects options, "MaxSelection" caps a multiple choice
 * and "SingleSelect" makes a tap pick and close. The launch intent is handed back as the result
 * with the picked options' JSON array under "Selection" (null when none), so extras such as
 * "CellPath" and "SingleSelect" come back with it.
 */
public class SelectorWebOption extends BaseActivity implements ActionToolbar.SearchListener, ActionToolbar.SortAction {

    public OptionGroup optionData;
    public SelectorAdapter listAdapter;
    public boolean singleSelect;
    public int maxSelection;
    /**
     * The order last picked in the sort dialog, as ItemComparator's modes: 0 and 1 title, 2 and 3
     * description, ascending first.
     */
    public int sortOrder;

    @Override
    public void registerActions(IntentFilter filter) {
        singleSelect = getIntent().getBooleanExtra("SingleSelect", false);
        maxSelection = getIntent().getIntExtra("MaxSelection", 0);
        String json = getIntent().getStringExtra("OptionGroup");
        // A missing or unparsable group falls back to an empty one built from the "SingleSelect"
        // flag and the "Title" extra, so later code can always use optionData.
        optionData = json == null ? null : OptionGroup.parseOrNull(new JsonObject(json));
        if (optionData == null) {
            optionData = new OptionGroup(singleSelect, getIntent().getStringExtra("Title"));
        }
        // A group that allows one pick only is a single choice, whatever the caller asked for.
        singleSelect = singleSelect || optionData.pickOne;
        // Written back into the launch intent because that same intent is returned as the result,
        // and the caller then sees the mode that was actually used.
        getIntent().putExtra("SingleSelect", singleSelect);

        // The fourth argument turns multiple selection on, and maxSelection is passed as the cap.
        listAdapter = new SelectorAdapter(this, R.layout.selector_web_option, null, !singleSelect, maxSelection);
        setContentView(listAdapter.inflateView());
        listAdapter.loadItems(optionData.choices);

        // Only ClusterItem choices can be preselected, because the match is made on their id;
        // other PayloadItem kinds are skipped.
        Token[] selected = ActivityLauncher.getPollIdsExtra(getIntent(), "SelectedIds");
        if (selected != null) {
            List<Token> ids = Arrays.asList(selected);
            for (PayloadItem choice : optionData.choices) {
                if (choice instanceof ClusterItem && ids.contains(((ClusterItem) choice).id)) {
                    SelectableItem item = new SelectableItem((ClusterItem) choice);
                    // Selection entries are keyed by the item id, so an id that is listed twice
                    // still gives only one entry.
                    listAdapter.selection.items.put(item.getItemId(), item);
                }
            }
        }

        View buttons = findViewById(R.id.buttonBar);
        // In single choice a tap picks and closes, so the OK and Cancel bar is hidden.
        buttons.setVisibility(singleSelect ? View.GONE : View.VISIBLE);
        findViewById(R.id.btnOk).setOnClickListener(new ConfirmClickListener(this));
        findViewById(R.id.btnCancel).setOnClickListener(new CancelClickListener(this));
    }

    @Override
    public void createToolbar(int menuId) {
        super.createToolbar(menuId);
        getToolbar().applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);
        if (optionData.title != null) {
            getToolbar().setTitle(optionData.title);
        }
        updateSubtitle();
    }

    /**
     * Shows how many options are picked (out of the cap, when there is one) and keeps the picked
     * options in the launch intent, which the confirm button returns.
     */
    public void updateSubtitle() {
        int count = listAdapter.selection.size();
        if (count == 0) {
            getToolbar().setSubtitle(optionData.subTitle);
        } else if (maxSelection > 1) {
            getToolbar().setSubtitle(count + "/" + maxSelection);
        } else {
            getToolbar().setSubtitle(getString(R.string.arg_selected, count));
        }
        // The selection is refreshed in the intent on every change, so the returned intent always
        // carries the latest picks.
        getIntent().putExtra("Selection", listAdapter.buildSelectionSummary());
    }

    /**
     * Returns the picked options and closes.
     */
    public void finishSelection() {
        getIntent().putExtra("Selection", listAdapter.buildSelectionSummary());
        setResult(RESULT_OK, getIntent());
        finish();
    }

    @Override
    public void sort() {
        View content = getLayoutInflater().inflate(R.layout.catalog_sort_dialog, null);
        Spinner spinner = (Spinner) content.findViewById(R.id.sortSpinner);
        ArrayAdapter<String> fields = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                new String[]{getString(R.string.str_name), getString(R.string.str_description)});
        fields.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(fields);
        // The field is derived from sortOrder: modes 0 and 1 select the name field and modes 2 and
        // 3 the description field. For example, sortOrder 3 shows description with high-to-low
        // checked.
        spinner.setSelection(sortOrder < 2 ? 0 : 1);
        RadioButton ascending = (RadioButton) content.findViewById(R.id.checkLowToHigh);
        RadioButton descending = (RadioButton) content.findViewById(R.id.checkHighToLow);
        ascending.setChecked(sortOrder == 0 || sortOrder == 2);
        descending.setChecked(!ascending.isChecked());

        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.str_sort).setView(content).create();
        // SortConfirmClickListener gets the spinner, the ascending button and the dialog so it can
        // read the user's choice and close the dialog.
        content.findViewById(R.id.btnOk).setOnClickListener(new SortConfirmClickListener(this, spinner, ascending, dialog));
        content.findViewById(R.id.btnCancel).setOnClickListener(new DismissClickListener(this, dialog));
        dialog.show();
    }

    @Override
    public void onSearchToggled(boolean val) {
    }

    @Override
    public void onSearchAction() {
    }

    @Override
    public void onSearchQueryChanged(String query) {
        ((FilterNode) listAdapter.dataSource).setQuery(query);
        // The data source is cast to FilterNode, so the adapter's source must be one; refresh then
        // redraws with the filtered rows.
        listAdapter.refresh();
    }
}
