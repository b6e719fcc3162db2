/*
 * Builds an AlertDialog that lists string values as rows in a RecyclerView. When a select listener
 * is given it runs as a single-choice list, where tapping a radio row reports its index and closes
 * the dialog; otherwise it shows checkboxes and a confirm button. The constructor wraps each value
 * in a PickOption checked from checkedIndexes, and OptionAdapter keeps both the full list and the
 * currently filtered list. A search field appears when there are more than five options and
 * narrows the rows by query tokens. Checked state lives on the shared PickOption objects, so
 * filtering keeps checks and the confirmed selection always covers the full list.
 */
package c.h.f.b.q0.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RadioButton;

import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import app.util.TextUtils2;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PickerDialog extends AlertDialog {
    /**
     * Header text that the subtitle is built from; updateSubtitle appends the checked count to it.
     */
    public final String baseText;
    /**
     * Fixed in the constructor and read by view holders and binding to choose between radio
     * buttons and checkboxes.
     */
    public boolean singleChoice;
    public EmojiTextView subtitle;
    public OptionAdapter adapter;

    /**
     * Receives every checked option, including rows hidden by the current search.
     */
    public interface OnConfirmListener {
        void onConfirm(SelectionFormatter selectionFormatter);
    }

    /**
     * When given, the remove button is shown, and tapping it calls onRemove and then closes the
     * dialog.
     */
    public interface OnRemoveListener {
        void onRemove();
    }

    /**
     * Receives the option's index in the original values array, not its row position in the
     * filtered list.
     */
    public interface OnSelectListener {
        void onSelect(int i);
    }

    /**
     * values and checkedIndexes are read with .length, so both must be non-null; checked indexes
     * outside 0..values.length-1 match no option and are ignored.
     */
    public PickerDialog(Activity activity, String title, String header, String[] values, int[] checkedIndexes, boolean cancelableOutside, OnSelectListener selectListener, OnRemoveListener removeListener, OnConfirmListener confirmListener) {
        super(activity);
        this.baseText = header;
        setCanceledOnTouchOutside(cancelableOutside);
        // A select listener makes this a single-choice picker
        boolean single = true;
        if (selectListener == null) {
            single = false;
        }
        this.singleChoice = single;
        View root = activity.getLayoutInflater().inflate(R.layout.pick_base_layout, null);
        final View titleWrapper = root.findViewById(R.id.titleWrapper);
        EmojiTextView titleView = (EmojiTextView) titleWrapper.findViewById(R.id.title);
        this.subtitle = (EmojiTextView) titleWrapper.findViewById(R.id.subtitle);
        titleView.setText(title);
        RecyclerView listView = (RecyclerView) root.findViewById(R.id.mainList);
        // An orientation of 1 is LinearLayoutManager.VERTICAL, with no reversed layout.
        listView.setLayoutManager(new LinearLayoutManager(listView.getContext(), 1, false));
        listView.setItemAnimator(new DefaultItemAnimator());
        // The set collapses duplicates, so checkedIndexes {2, 2, 5} checks rows 2 and 5 once each.
        Set<Integer> checked = new LinkedHashSet(checkedIndexes.length);
        for (int formatVariant : checkedIndexes) {
            checked.add(Integer.valueOf(formatVariant));
        }
        List<PickOption> selectables = new ArrayList();
        for (int i = 0; i < values.length; i++) {
            // The original index i stays with the option, so callbacks report positions in values
            // even after filtering reorders or hides rows.
            selectables.add(new PickOption(values[i], i, checked.contains(Integer.valueOf(i))));
        }
        this.adapter = new OptionAdapter(selectables, selectListener);
        listView.setAdapter(this.adapter);
        // Search is offered only above five options: six values show the search field, five do
        // not.
        if (selectables.size() > 5) {
            SearchView searchView = (SearchView) root.findViewById(R.id.searchView);
            searchView.setVisibility(View.VISIBLE);
            searchView.setSubmitButtonEnabled(false);
            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AndroidUtils.fadeOutWithCallback(titleWrapper, 100, null);
                }
            });
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Returning false lets SearchView carry out its default close behaviour.
                    return false;
                }
            });
            ImageView closeIcon = (ImageView) searchView.findViewById(R.id.search_close_btn);
            closeIcon.setImageDrawable(ActivityLauncher.tintDrawable(closeIcon.getDrawable(), R.color.color_primary, activity));
            ImageView searchIcon = (ImageView) searchView.findViewById(R.id.search_button);
            searchIcon.setImageDrawable(ActivityLauncher.tintDrawable(searchIcon.getDrawable(), R.color.color_primary, activity));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String text) {
                    // Every keystroke refilters; clearing the text restores the full option list.
                    adapter.getFilter().filter(text);
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String text) {
                    adapter.getFilter().filter(text);
                    return false;
                }
            });
        }
        Button btnRemove = (Button) root.findViewById(R.id.btnRemove);
        btnRemove.setVisibility(removeListener != null ? View.VISIBLE : View.GONE);
        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeListener.onRemove();
                dismiss();
            }
        });
        root.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Button btnConfirm = (Button) root.findViewById(R.id.btnOk);
        btnConfirm.setVisibility(confirmListener != null ? View.VISIBLE : View.GONE);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets the options checked across the whole list, then the dialog
                // closes.
                confirmListener.onConfirm(adapter.getSelected());
                dismiss();
            }
        });
        // Only multi-choice dialogs compute a subtitle here; after this it is recomputed on each
        // checkbox toggle.
        if (!this.singleChoice) {
            updateSubtitle();
        }
        setView(root);
    }

    /**
     * Static accessor used by the inner adapter and view holder to read the mode of their
     * enclosing dialog.
     */
    public static  boolean isSingleChoice(PickerDialog dialog) {
        return dialog.singleChoice;
    }

    /**
     * Builds the subtitle from the header and the checked count over the full list. With header
     * "Tags" and 2 of 7 checked it shows "Tags (2 / 7)"; with an empty header it shows "2 / 7".
     * With nothing checked it shows only the header, and it is hidden when the header is also null
     * or empty.
     */
    public final void updateSubtitle() {
        String labelText = baseText;
        int selectedCount = adapter.getSelected().options.size();
        if (selectedCount > 0) {
            String count = selectedCount + " / " + adapter.options.size();
            if (TextUtils2.isNullOrEmpty(labelText)) {
                labelText = count;
            } else {
                labelText = labelText + " (" + count + ")";
            }
        }
        this.subtitle.setVisibility(TextUtils2.isNullOrEmpty(labelText) ? View.GONE : View.VISIBLE);
        this.subtitle.setText(labelText);
    }

    public class OptionAdapter extends RecyclerView.Adapter implements Filterable {
        /**
         * Rows currently shown; it is either options itself or a subset holding the same
         * PickOption objects.
         */
        public List<PickOption> filtered;
        public List<PickOption> options;
        public OnSelectListener listener;
        /**
         * Last published filter text, used to highlight matches in labels; it stays null until the
         * first filter run.
         */
        public String query;

        public class OptionViewHolder extends RecyclerView.ViewHolder {
            public EmojiTextView label;
            public RadioButton radio;
            public CheckBox checkBox;

            public OptionViewHolder(View itemView) {
                super(itemView);
                label = (EmojiTextView) itemView.findViewById(R.id.optionTextView);
                ActivityLauncher.setRtlTextDirection(label);
                // Each row layout holds both a radio button and a checkbox, and only the one for
                // the current mode is made visible and kept.
                if (PickerDialog.isSingleChoice(PickerDialog.this)) {
                    radio = (RadioButton) itemView.findViewById(R.id.radioButton);
                    radio.setVisibility(View.VISIBLE);
                } else {
                    checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
                    checkBox.setVisibility(View.VISIBLE);
                }
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (PickerDialog.isSingleChoice(PickerDialog.this)) {
                            // In single-choice mode getAdapterPosition indexes the filtered list,
                            // and the stored original index is what gets reported before the
                            // dialog closes.
                            OptionAdapter adapter = OptionViewHolder.this.getOwner();
                            adapter.listener.onSelect(adapter.filtered.get(getAdapterPosition()).index);
                            dismiss();
                            return;
                        }
                        PickOption selectable = OptionViewHolder.this.getOwner().filtered.get(getAdapterPosition());
                        // Toggling the shared PickOption keeps the check across later filtering
                        // and rebinding; the checkbox is updated directly instead of rebinding the
                        // row.
                        selectable.selected = !selectable.selected;
                        OptionViewHolder.this.checkBox.setChecked(selectable.selected);
                        updateSubtitle();
                    }
                });
            }

            final OptionAdapter getOwner() {
                return OptionAdapter.this;
            }
        }

        /**
         * Returns true only when every token occurs in the lowercased label. Tokens ["red", "app"]
         * match "Red Apple", while ["red", "pear"] do not. A null label never matches, and an
         * empty token array matches any non-null label. Callers must pass lowercase tokens.
         */
        public final boolean matchesAll(String text, String[] queryParams) {
            if (text == null) {
                return false;
            }
            String lowerText = text.toLowerCase();
            for (String param : queryParams) {
                if (!lowerText.contains(param)) {
                    return false;
                }
            }
            return true;
        }

        public OptionAdapter(List<PickOption> items, OnSelectListener listener) {
            this.listener = listener;
            this.options = items;
            this.filtered = items;
        }

        /**
         * Scans the full options list in original order, so the result ignores the current search;
         * each call builds a new list.
         */
        public SelectionFormatter getSelected() {
            List<PickOption> selected = new ArrayList();
            for (PickOption selectable : this.options) {
                if (selectable.selected) {
                    selected.add(selectable);
                }
            }
            return new SelectionFormatter(selected);
        }

        @Override
        public Filter getFilter() {
            // A new Filter is created on each call, so each query runs through its own instance.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    String text = constraint.toString();
                    List<PickOption> result;
                    if (text.isEmpty()) {
                        // An empty query hands back the original list object, so filtered and
                        // options become the same list again.
                        result = options;
                    } else {
                        List<PickOption> filteredList = new ArrayList();
                        for (PickOption option : options) {
                            if (matchesAll(option.label, TextUtils2.tokenize(text.toLowerCase(), ",+ "))) {
                                filteredList.add(option);
                            }
                        }
                        result = filteredList;
                    }
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = result;
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Assigned only here because performFiltering runs off the main thread; the
                    // adapter is notified only on the main thread.
                    // The query is stored so row binding can highlight it in labels.
                    query = constraint.toString();
                    filtered = (List<PickOption>) results.values;
                    notifyDataSetChanged();
                }
            };
        }

        @Override
        public int getItemCount() {
            // The row count follows the filtered list, not the full one.
            return this.filtered.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            OptionViewHolder viewHolder = (OptionViewHolder) holder;
            PickOption option = this.filtered.get(position);
            // Before any search the query is null and the label is shown with no highlight.
            AndroidUtils.highlightMatchesByText(this.query, viewHolder.label, option.label);
            if (PickerDialog.isSingleChoice(PickerDialog.this)) {
                // In single-choice mode this shows the preselected checkedIndex as a checked radio
                // button.
                viewHolder.radio.setChecked(option.selected);
            } else {
                viewHolder.checkBox.setChecked(option.selected);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new OptionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.pick_base_row, parent, false));
        }
    }
}
