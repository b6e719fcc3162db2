/*
 * Builds a modal dialog for setting a filter on one column of a grid snapshot, either as a single
 * condition or, when range is set, as a "from" and a "to" entry on the same column. The
 * constructor first fills columnsByLabel with display labels mapped to that column key. An
 * anonymous FieldProvider resolves each label back to the key to list distinct cell values and the
 * field. One form entry per label goes into rowList, shown through a FormAdapter. Pressing OK
 * flattens the entries into the action's argument array, then dismisses the dialog and calls the
 * listener.
 */
package app.browser.votes;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.contact.activity.ActionBarActivityBase;
import app.form.field.BaseField;
import app.form.state.FieldProvider;
import app.grid.session.GridAction;
import app.grid.session.GridSession;
import app.kvp.form.FormAdapter;
import app.kvp.form.FormEntries;
import app.kvp.form.FormEntry;
import app.kvp.form.ValueResolver;
import report.filter.Filter2;
import app.sync2.SyncService;
import app.table.cell.TableCellValue;
import app.table.model.CellKey;
import app.table.model.ColumnKey;
import app.table.model.ColumnMap;
import app.table.property.HeaderKeysProperty;
import app.table.spec.Snapshot;
import app.ui.AndroidUtils;
import app.util.DateUtils2;
import app.util.TextUtils2;
import app.util.Utils;

import com.lorvalix.R;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class FilterDialog extends AlertDialog
		implements ValueResolver
{
	public final FieldProvider lookup;
	public FormEntries rowList;
	/**
	 * Insertion-ordered, so the "from" entry is listed and indexed before the "to" entry; in range
	 * mode both labels map to the same key.
	 */
	public Map<String, ColumnKey> columnsByLabel = new LinkedHashMap<>();
	/**
	 * Both prefixes are read from SyncService resources once, when the class loads, and end with a
	 * space before the column name.
	 */
	public static final String fromPrefix = SyncService.getResources().getString(R.string.str_from) + " ";
	public static final String toPrefix = SyncService.getResources().getString(R.string.str_to) + " ";

	public FilterDialog(final ActionBarActivityBase ui, final Snapshot snapshot, final ColumnKey id, GridAction action, boolean range, final View.OnClickListener listener)
	{
		super(ui);
		// With range false this is the only label, just the full name; with range true it is
		// fromPrefix plus the name, followed by the toPrefix label below.
		columnsByLabel.put(range ? (fromPrefix + ((CellKey) id).fullName()) : ((CellKey) id).fullName(), id);
		if (range) {
			columnsByLabel.put(toPrefix + ((CellKey) id).fullName(), id);
		}

		// Not cancelable, so only the Cancel and OK buttons close the dialog.
		setCancelable(false);
		setTitle(ui.getResources().getString(range ? R.string.str_apply_range_filter : R.string.str_apply_filter));

		this.lookup = new FieldProvider()
		{
			@Override
			public Set<String> getAllowedValues(String col)
			{
				// A label missing from the map gives a null key, which is passed on to getCell as
				// is.
				ColumnKey id = columnsByLabel.get(col);

				GridSession grid = (GridSession) snapshot;
				final ColumnMap col2 = grid.getColAxis();
				Set<String> values = new HashSet<>(col2.size());
				// Collects the distinct text of cell (id, vid) over every column-axis key; the
				// HashSet drops duplicates and keeps no order.
				for (ColumnKey vid : col2.keySet())
				{
					{
						// skip non-primary header columns
						CellKey k = (CellKey) vid;
						// A key is skipped only when it is not primary and its qualifier or name
						// equals one of the three header markers; primary keys are always read.
						if (!k.primary
								&& (Utils.equalsSafe(k.qualifier, "@Header")
								|| Utils.equalsSafe(k.name, "@Header")
								|| Utils.equalsSafe(k.qualifier, "@Header 1")
								|| Utils.equalsSafe(k.name, "@Header 1")
								|| Utils.equalsSafe(k.qualifier, "@Header 2")
								|| Utils.equalsSafe(k.name, "@Header 2"))
								)
						{
							continue;
						}
					}

					TableCellValue value = grid.getCell(id, vid);
					if (value != null)
					{
						values.add(value.toString());
					}
				}

				return values;
			}

			@Override
			public BaseField getAttribute(String col)
			{
				ColumnKey id = columnsByLabel.get(col);

				GridSession grid = (GridSession) snapshot;
				BaseField field = grid.getRowAxis().getCell(id).key;
				return field;
			}

			@Override
			public String normalize(String col)
			{
				return col;
			}

			@Override public Object getDefault(String h) {
				return null;
			}
		};


		LayoutInflater inflater = LayoutInflater.from(ui);
		View layout = inflater.inflate(R.layout.browser_table_filter_dialog, null);
		layout.findViewById(R.id.btnEdit).setVisibility(View.GONE);

		layout.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
		layout.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View thizView)
			{
				try {
					// With no entries the user gets a toast and the dialog closes without calling
					// the listener.
					if (rowList == null || rowList.getCount() == 0) {
						AndroidUtils.showToast(R.string.str_no_header_selected);
						dismiss();
						return;
					}
					int count = rowList.getCount();
					// each entry contributes operator, date flag and value
					final int columnLimit = 3;
					HeaderKeysProperty filter = action.getColumnHandler();
					int outIdx = 0;
					// Three slots per entry, so two range entries give six strings: operator, date
					// flag and value, in that order.
					String[] args = new String[count * columnLimit];
					for (int i = 0; i < count; i++) {
						FormEntry kv = rowList.getEntry(i);

						String header = kv.key;
						ColumnKey id = columnsByLabel.get(header);
						// Each entry adds its key to the header handler; in range mode the same
						// key is added twice.
						filter.addHeader(id);
						String value = kv.value;

						// A non-empty date value that is not a date keyword is turned from short
						// date text into its epoch-millisecond string; keywords pass through
						// unchanged.
						if (!TextUtils2.isNullOrEmpty(value) && !Filter2.isDateKeyword(value) && kv.valueType.isDateType())
						{
							value = String.valueOf(DateUtils2.parseShortDate(value).getTime());
						}

						// In range mode the user's operator is ignored: entry 0 gets the
						// first-day-of-week name and every later entry the yesterday name.
						args[outIdx++] = range ? (i == 0 ? Filter2.firstDayOfWeekName() : Filter2.yesterdayName()) : kv.operationText;
						args[outIdx++] = String.valueOf(kv.valueType != null && kv.valueType.isDateType());
						args[outIdx++] = value;
					}

					// Arguments are stored before dismiss and the listener call, so the listener
					// already sees them.
					action.getThemeHandler().values = args;
					dismiss();
					listener.onClick(thizView);
				} catch (Exception ex) {
				}
			}
		});

		ViewGroup container = ((ViewGroup) layout.findViewById(R.id.container));
		rowList = new FormEntries();
		for (String header : columnsByLabel.keySet())
		{
			BaseField field = lookup.getAttribute(header);
			// Range entries get no keyword list; otherwise the listed field type codes get date
			// keywords and all others get operator keys.
			String[] keywords = !range
				? (field.type.equals("9") ||
					field.type.equals("6") ||
					field.type.equals("13") ||
					field.type.equals("14") ||
					field.type.equals("11")
				? Filter2.dateKeywords() : Filter2.operatorKeys())
				: null;
			// The default operator is always the first date keyword, for date and non-date fields
			// alike.
			String defaultOperator = Filter2.dateKeywords()[0];

			String[] values = lookup.getAllowedValues(header).toArray(new String[0]);
			rowList.addEntry(header, lookup.normalize(header), field,
					defaultOperator, null, keywords, values,
					field.isDateType() ? Filter2.dateKeywordList : null,
					this);
		}

		final FormAdapter adapter = new FormAdapter(ui, rowList);
		container.addView(adapter.recyclerView);

		setView(layout);
	}

	@Override
	public String resolve(String col, String op, String h)
	{
		// Values are returned unchanged; the column and operator play no part.
		return h;
	}
}
