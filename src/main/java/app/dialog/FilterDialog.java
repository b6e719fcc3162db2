/*
 * Builds a filter form inside an alert dialog, with one row for each column of filterItems, and
 * returns the entered filter as text. The constructor fills dataStore, columnIndexes,
 * selectedValues and filterValues first and only then calls table.populate, because the anonymous
 * FieldProvider reads those maps while the rows are built. Initial values come from
 * initialValuesText as a key-to-value map and are turned into per-column defaults. On OK, each
 * non-blank cell becomes a "key=value" line, and the joined text goes to the listener, which can
 * refuse it and keep the dialog open.
 */
package app.dialog;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.contact.activity.ActionBarActivityBase;
import app.form.cell.CellBuilder;
import app.form.field.BaseField;
import app.form.field.FieldList;
import app.form.field.KeyedValue;
import app.form.state.FieldProvider;
import app.ui.cell.FormMetrics;
import app.util.ArrayUtils;
import app.util.SetMap;
import app.util.TextUtils2;
import form.section.list.SectionListPanel;

import com.lorvalix.R;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class FilterDialog extends AlertDialog {

	/**
	 * When this is null, OK only dismisses the dialog and no filter text is delivered.
	 */
	public FilterListener listener;
	/**
	 * Assigned in the constructor before the dialog can be shown, so the OK handler can read its
	 * cellList.
	 */
	public CellBuilder table;

	public interface FilterListener {
		void onApply(String selected);
		boolean canApply(String filter);
	}

	/**
	 * Becomes the field type of every column that has a value list, and the value "10" switches
	 * both the OK serialization and the initial-value matching to comma-separated multiple values.
	 */
	public String filterMode;
	/**
	 * Holds one field per column in loop order, and columnIndexes records each column's slot in
	 * its fields array.
	 */
	public final FieldList dataStore = new FieldList();
	public final Map<String, Integer> columnIndexes = new LinkedHashMap<String, Integer>();
	public final Map<String, Set<String>> selectedValues = new LinkedHashMap<String, Set<String>>();
	/**
	 * Per-column default. It is an Integer index, a comma-joined index string when filterMode is
	 * "10", raw text when the column has no value list, or null when an initial value matched
	 * nothing.
	 */
	public Map<String, Object> filterValues = new LinkedHashMap<>();
	/**
	 * Stays null when initialValuesText is null or empty, which skips all default matching.
	 */
	public Map<String, String> initialValues;
	public View.OnClickListener clickListener;

	public FilterDialog(final ActionBarActivityBase activity, String title, SetMap filterItems, String initialValuesText, 
		boolean canceledOnTouchOutside, String filterMode, FilterListener listener, final View.OnClickListener clickListener) {
		super(activity);

		this.filterMode = filterMode;
		this.listener = listener;
		this.clickListener = clickListener;
		
		setCanceledOnTouchOutside(canceledOnTouchOutside);
		setTitle(title);

		if (!TextUtils2.isNullOrEmpty(initialValuesText)) {
			initialValues = TextUtils2.parseLinesToMap(initialValuesText);
		}

		FieldProvider provider = new FieldProvider() {

			public Object getDefault(String key) {
				return filterValues.get(key);
			}

			public String normalize(String value) {
				return value;
			}

			public Set<String> getAllowedValues(String key) {
				return selectedValues.get(key);
			}

			// Works only for keys registered by the constructor loop, because the slot is unboxed
			// from columnIndexes.
			public BaseField getAttribute(String key) {
				return dataStore.fields[columnIndexes.get(key)];
			}
		};

		View layout = activity.getLayoutInflater().inflate(R.layout.browser_table_filter_dialog, null);

		Button btnRemove = (Button) layout.findViewById(R.id.btnRemove);
		// Uses a null test rather than an emptiness test, so an empty initial text still shows the
		// Remove button.
		btnRemove.setVisibility(initialValuesText != null ? View.VISIBLE : View.GONE);
		btnRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes before the optional external listener receives the click.
				dismiss();

				if (FilterDialog.this.clickListener != null)
					FilterDialog.this.clickListener.onClick(v);
			}
		});

		View btnEdit = layout.findViewById(R.id.btnEdit);
		btnEdit.setVisibility(View.GONE);
		View btnCancel = layout.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		View btnCreate = layout.findViewById(R.id.btnOk);
		btnCreate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// With no cells, the dialog just closes and the listener is never asked.
				if (table.cellList.size() != 0) {

					StringBuilder filter = new StringBuilder();

					for (Map.Entry<String, String[]> entry : table.cellList.toValueMap().entrySet()) {

						String key = entry.getKey();
						String[] items = entry.getValue();

						// The third entry of each cell's value array is read as the entered text,
						// and blank entries are left out of the filter.
						String data = items[2];
						if (data != null) {
							data = data.trim();
							if (!data.isEmpty()) {

								if (filter.length() > 0) {
									filter.append("\n");
								}

								// In mode "10", parentheses are removed and each line loses its
								// "N. " prefix, where N is its 1-based position. For example "(1.
								// a)\n(2. b)" becomes "a,b".
								if (filterMode.equals("10")) {

									String[] values = TextUtils2.tokenize((data.replace("(", "").replace(")", "")), "\n");
									for (int I = 0; I < values.length; I++) {

										values[I] = values[I].replace(String.valueOf(I+1) + ". ", "");
									}

									data = TextUtils.join(",", values);

								}

								// Lines are joined with "\n", giving for example
								// "city=Paris\nage=3".
								filter.append(key).append("=").append(data);

							}
						}

					}

					if (FilterDialog.this.listener != null) {

						String filterValue = filter.toString();
						// The dialog is dismissed before onApply runs, and a refused filter leaves
						// it open.
						if (FilterDialog.this.listener.canApply(filterValue)) {
							FilterDialog.this.dismiss();
							FilterDialog.this.listener.onApply(filterValue);
						}

					}

					else {
						FilterDialog.this.dismiss();
					}

				}
				else {
					FilterDialog.this.dismiss();
				}


			}
		});

		FormMetrics metrics = new FormMetrics(true);
		metrics.highlighted = true;

		table = new SectionListPanel(activity, metrics);

		// attach the table inside container
		ViewGroup container = (ViewGroup) layout.findViewById(R.id.container);
		container.addView(table.createView());

		// attach the form
		setView(layout);

		Set<String> columns = filterItems.entries.keySet();
		for (String columnName : columns) {

			String[] values = filterItems.get(columnName).items;
			String type;

			// Columns without a value list get type "0" and no entry in selectedValues, so
			// getAllowedValues returns null for them.
			if (values != null && values.length > 0) {
				type = filterMode;
			}
			else {
				type = "0";
			}

			// Captured before addField and stored as the lookup slot that getAttribute uses.
			int columnIndex = dataStore.fields.length;

			dataStore.addField(new KeyedValue(columnName, columnName), type, values);
			columnIndexes.put(columnName, columnIndex);

			// update allowed values
			if (values != null && values.length > 0) {

				// A LinkedHashSet keeps the list order and drops duplicate values.
				Set<String> valueSet = new LinkedHashSet<String>(values.length);
				valueSet.addAll(Arrays.asList(values));

				selectedValues.put(columnName, valueSet);

			}

			if (initialValues != null) {

				for (Map.Entry<String, String> entry : initialValues.entrySet()) {

					if (entry.getKey().equals(columnName)) {

						String value = entry.getValue();
						String[] filterValue = TextUtils2.tokenize(value, ",");

						if (!TextUtils2.isNullOrEmpty(value)) {

							if (values != null && values.length > 0) {

								StringBuilder result = new StringBuilder();

								int index = -1;
									// Each trimmed token is looked up in values. In mode "10"
									// every match is collected, so values [a,b,c] with initial "c,
									// a" give "2,0". Otherwise the loop stops at the first match,
									// and index stays -1 if nothing matches.
									for (String filter : filterValue) {
										index = ArrayUtils.indexOfElement(values, filter.trim());
										
										if (filterMode.equals("10")) {
											if (index > -1) {

												if (result.length() > 0) {
													result.append(",");
												}

												result.append(index);
											}
										}
										else {
											if (index > -1)
												break;
										}

								}

								if (filterMode.equals("10")) {
										
										filterValues.put(columnName, (result.length() > 0 ? result.toString() : null));
								}
								else {
									filterValues.put(columnName, (index == -1 ? null : Integer.valueOf(index)));
								}

							}
							else {
								// A column without a value list keeps the initial text unchanged
								// as its default.
								filterValues.put(columnName, value);
							}
						}
					}
				}

			}

		}
		
		// Called only after every map is filled, because the provider reads them during
		// population.
		if (!columns.isEmpty()) {
			table.populate(provider, columns, null);
		}

	}
}
