/*
 * Builds and refreshes the votes table screen. The constructor wires up the views and measures
 * cell text. renderTable then draws the header rows from the session's row axis, attaches a
 * RecyclerView adapter for the body and appends summary rows built from row specs. Tapping a
 * header runs showFilterMenu, and FilterMenuListener acts on the choice by calling
 * openFilterEditor or by submitting actions through the fragment. sortState is shared between the
 * menu and its listener and is keyed by a column's full name.
 */
package app.browser.votes;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.contact.activity.ActionBarActivityBase;
import app.form.field.BaseField;
import app.core.model.web.WebFormItem;
import app.grid.session.GridAction;
import app.grid.session.GridSession;
import app.grid.session.LayoutMetrics;
import app.model.ref.OverrideMap;
import app.sync2.SyncService;
import app.table.model.Cell;
import app.table.model.CellKey;
import app.table.model.ColumnGroup;
import app.table.model.ColumnGroupList;
import app.table.model.ColumnKey;
import app.table.model.ColumnMap;
import app.table.spec.RowSpecList;
import app.table.spec.Snapshot;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import app.util.ArrayUtils;

import com.lorvalix.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableViewHolder {

	public final VotesTableFragment fragment;
	public final ViewGroup rootView;
	public final TableLayout headerTable;
	public View headerSeparator;
	public RelativeLayout emptyView;
	public VotesTableAdapter adapter;
	public RecyclerView recyclerView;
	/**
	 * Loaded once at class initialisation, so every label, icon and size below is resolved a
	 * single time for all instances.
	 */
	public static Resources resources = SyncService.getResources();
	/**
	 * Items of the menu currently shown; FilterMenuListener reads the pick back from this array by
	 * index.
	 */
	public String[] filterItems;

	public static final String filterOrLabel = resources.getString(R.string.str_apply_filter);
	public static final String filterAndLabel = resources.getString(R.string.str_apply_range_filter);
	public static final String sortAscLabel = resources.getString(R.string.str_sort_ascending);
	public static final String sortDescLabel = resources.getString(R.string.str_sort_descending);
	public static final String clearFilterLabel = resources.getString(R.string.str_clear_filter);

	/**
	 * One drawable shared by all header cells, so the tint set in renderTable applies to every
	 * header.
	 */
	public static final Drawable moreIcon = resources.getDrawable(R.drawable.ic_more_vert);
    public static final int cellPadding = (int)resources.getDimension(R.dimen.default_min_gap);
	public static final int quarterGap = (int)resources.getDimension(R.dimen.default_quarter_gap);
	public static int cellMargin = AndroidUtils.dpToPx(1);
	public View footerSeparator;
	public final TableRows rowBuilder;

	/**
	 * Maps a column's full name to the direction its next sort item offers, true meaning
	 * descending; a missing entry means ascending.
	 */
	public Map<String, Boolean> sortState = new HashMap<>();


	@SuppressLint("ClickableViewAccessibility")
	public TableViewHolder(VotesTableFragment fragment, final View fragmentView) {
		this.fragment = fragment;

		// A throwaway cell styled like the real ones, used only to measure text in the same
		// typeface and size.
		final TextView cell = createCell("abc", SyncService.getResources().getColor(R.color.color_accent_light),
				SyncService.getResources().getColor(R.color.color_background_tertiary), Gravity.CENTER);
		final Paint paint = new Paint();
		paint.setTypeface(cell.getTypeface());
		paint.setTextSize(cell.getTextSize());
		Rect minSize = new Rect();
		paint.getTextBounds("W", 0, 1, minSize);
		// Width of a wide character plus 60%, stored statically; e.g. a 10 px "W" gives 16 px.
		ActivityLauncher.cellCharWidth = (int)(minSize.width() * 1.6);
        ActivityLauncher.cellMaxWidth = (int)SyncService.getResources().getDimension(R.dimen.table_cell_max_width);
		ActivityLauncher.cellMoreIconWidth = moreIcon.getIntrinsicWidth();

		HorizontalScrollView observedScrollView = (HorizontalScrollView)fragmentView.findViewById(R.id.horizontalScroll);
		observedScrollView.setVisibility(View.VISIBLE);
		rootView = (ViewGroup)fragmentView.findViewById(R.id.table_layout_root);

		headerTable = (TableLayout) fragmentView.findViewById(R.id.table_layout_header);
		headerSeparator = fragmentView.findViewById(R.id.headerRowsSep);
		footerSeparator = fragmentView.findViewById(R.id.footerRowsSep);

		emptyView = (RelativeLayout)fragmentView.findViewById(R.id.emptyView);

		recyclerView = (RecyclerView)fragmentView.findViewById(R.id.recyclerView);
		recyclerView.setHasFixedSize(true);
		final LinearLayoutManager layoutManager = new LinearLayoutManager(fragment.getActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setNestedScrollingEnabled(false);


		// Touching the horizontal scroller lets the list's parent intercept touches again;
		// returning false keeps normal touch handling.
		observedScrollView.setOnTouchListener(
			new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					View recyclerView = fragmentView.findViewById(R.id.recyclerView);
					recyclerView.getParent().requestDisallowInterceptTouchEvent(false);
					return false;
				}
			}
		);
		recyclerView.setOnTouchListener(
			new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Touching the list stops its parent from intercepting, so the vertical list
					// keeps its own scroll gesture.
					v.getParent().requestDisallowInterceptTouchEvent(true);
					return false;
				}
			}
		);

		rowBuilder = new TableRows(this);
	}

	/**
	 * Rebuilds everything from the current report source and can run again, because the header
	 * rows and earlier summary rows are removed before being rebuilt.
	 */
	public void renderTable() {

		final Snapshot snapshot = fragment.getReportState().reportSource;
		fragment.getReportState().handler.register(this);

		headerTable.removeAllViews();

		final GridSession session = (GridSession)snapshot;
		final LayoutMetrics lm = session.metrics;
		final Integer headerTextColor = lm.headerTextColor,
				headerBackgroundColor = lm.headerBackgroundColor;

		final ColumnMap colMap = session.getRowAxis();

		final int lineHeight = (int)SyncService.getResources().getDimension(R.dimen.default_table_header_line);

		// Tints the shared icon once for every header cell.
		moreIcon.setColorFilter(
				new PorterDuffColorFilter(
						SyncService.getResources().getColor(R.color.bkg_primary), PorterDuff.Mode.SRC_IN
				)
		);

		final ColumnGroupList grouplist = colMap.groupList();

		// With any qualified group the header gets two rows, group names above column names;
		// otherwise it gets a single row of column names.
		if (grouplist.anyQualified()) {

			TableRow row = new TableRow(fragment.getActivity());
			row.setBackgroundColor(lm.gridColor);
			boolean isFirst = true;

			for (int groupIndex = 0; groupIndex < grouplist.size(); groupIndex++) {
				ColumnGroup group = grouplist.groupAt(groupIndex);
				// A group is skipped only when every key in it is hidden; an empty group leaves
				// this false and still gets a cell.
				boolean hidden = false;
				for (Map.Entry<ColumnKey, Cell> entry : group) {
					if (!((CellKey) entry.getKey()).hidden) {
						hidden = false;
						break;
					}
					hidden = true;
				}
				if (hidden)
					continue;

				TableRow.LayoutParams lp = new TableRow.LayoutParams();
				lp.span = group.size();

				// The row background is the grid colour, so margins show as grid lines; only the
				// first visible cell gets a left margin, which avoids doubled lines, and the
				// negative bottom margin overlaps the next row's top line.
				lp.setMargins(groupIndex == 0 || isFirst ? cellMargin : 0, cellMargin, cellMargin, -cellMargin);

				// Groups with no qualified member still get a cell, built from null contents, so
				// the spans stay in step.
				TextView cell = createCell(group.hasQualified() ? group.name() : null,
						headerTextColor,
						headerBackgroundColor,
						Gravity.CENTER
				);
				cell.setHeight(lineHeight);

				row.addView(cell, lp);

				isFirst = false;
			}

			headerTable.addView(row);


			row = new TableRow(fragment.getActivity());
			row.setBackgroundColor(lm.gridColor);
			isFirst = true;

			for (int groupIndex = 0; groupIndex < grouplist.size(); groupIndex++) {
				ColumnGroup group = grouplist.groupAt(groupIndex);

				for (Map.Entry<ColumnKey, Cell> entry : group) {
					final ColumnKey colKey = entry.getKey();
					final CellKey key = (CellKey) colKey;
					if (key.hidden)
						continue;

					final Cell cell = entry.getValue();

					TableRow.LayoutParams lp = new TableRow.LayoutParams();
					lp.span = 1;

					// Keys reporting isSingle get no top margin.
					lp.setMargins(isFirst ? cellMargin : 0,
							key.isSingle() ? 0 : cellMargin,
							cellMargin, -cellMargin
					);

					final TextView ws = createCell(cell.toString(),
							lm.headerTextColor,
							lm.headerBackgroundColor,
							Gravity.CENTER
					);
					// The cell supplies its width and is told whether its group holds a single
					// column.
					final int cw = cell.columnWidth(group.size() == 1);
					ws.setWidth(cw);
					ws.setOnClickListener(new HeaderClickListener(this, colKey));
					ws.setHeight(lineHeight);
					ws.setWidth(cw);
					ws.setCompoundDrawablesWithIntrinsicBounds(null, null, moreIcon, null);

					row.addView(ws, lp);

					isFirst = false;
				}
			}

			headerTable.addView(row);


		} else { // no qualified groups: a single header row

			TableRow row = new TableRow(fragment.getActivity());
			row.setBackgroundColor(lm.gridColor);
			boolean isFirst = true;

			// Built like the grouped branch, but each cell passes its whole entry to
			// EntryClickListener and gets no bottom margin.
			for (Map.Entry<ColumnKey, Cell> entry : session.getRowAxis()) {
				final CellKey key = (CellKey) entry.getKey();
				if (key.hidden)
					continue;

				final Cell cell = entry.getValue();

				TableRow.LayoutParams lp = new TableRow.LayoutParams();

				lp.setMargins(isFirst ? cellMargin : 0,
						cellMargin,
						cellMargin, 0);

				final TextView ws = createCell(cell.toString(),
						headerTextColor,
						headerBackgroundColor,
						Gravity.CENTER
				);
				final int cw = cell.columnWidth(false);
				ws.setOnClickListener(new EntryClickListener(this, entry));
				ws.setHeight(lineHeight);
				ws.setWidth(cw);
				ws.setCompoundDrawablesWithIntrinsicBounds(null, null, moreIcon, null);

				row.addView(ws, lp);

				isFirst = false;
			}

			headerTable.addView(row);
		}

		headerSeparator.setBackgroundColor(lm.gridColor);

		adapter = new VotesTableAdapter(fragment, snapshot);

		recyclerView.setAdapter(adapter);

		// Summary rows from the previous render are removed and the separator hidden, so only rows
		// from the new spec list remain.
		for (View view : rowBuilder.views) {
			rowBuilder.container.removeView(view);
		}
		rowBuilder.views.clear();
		rowBuilder.table.footerSeparator.setVisibility(View.GONE);

		GridSession gs = (GridSession)snapshot;
		WebFormItem serverState = gs.getServerState();

		// The server state's table result wins; the session settings are the fallback.
		RowSpecList specList;
		if (serverState != null) {
			specList = serverState.tableResult.rowSpecs;
		}

		else {

			specList = gs.getSettings();

		}

		if (specList != null && !specList.isEmpty()) {

			rowBuilder.table.footerSeparator.setVisibility(View.VISIBLE);

			final LayoutMetrics lm2 = gs.metrics;
			final List<Integer> widths = gs.getRowAxis().groupList().widths();


			for (RowSpecList.RowSpec spec : specList) {
				final List<TableRows.Cell> cellList = new ArrayList<>(spec.cells.size());
				for (RowSpecList.CellSpec cs : spec) {
					cellList.add(new TableRows.Cell(lm2, cs));
				}

				// spanning cells take the summed column widths plus the margins between them
				for (int idx = 0, widx = 0; idx < cellList.size() && widx < widths.size(); idx ++) {
					final TableRows.Cell cellSpec = cellList.get(idx);
					// E.g. widths [100, 80, 60] and spans [1, 2]: the first cell gets 100 and widx
					// becomes 1; the second gets 80+60 plus one margin and widx becomes 3, which
					// ends the loop, so any further cells keep width 0. A span of zero or less
					// leaves the width at 0 and uses up no column.
					int span = cellSpec.span;
					if (span == 1) {
						cellSpec.width = widths.get(widx);
						widx ++;
					}
					else if (span > 0) {
						for (int i = 0; i < span; i++) {
							final int widthIndex = widx + i;
							// A span running past the last column sums only the columns that
							// exist, while the margin term below still counts the full span.
							if (widthIndex >= widths.size())
								break;
							cellSpec.width = cellSpec.width + widths.get(widx + i);
						}
						cellSpec.width = cellSpec.width + (span - 1) * TableRows.margin;
						widx += span;
					}
				}


				final int gridColor = lm2.gridColor;

				// Each summary row gets its own TableLayout, so its cells are sized independently
				// of other rows.
				TableRow line = new TableRow(rowBuilder.activity);

				boolean isFirst = true;
				for (TableRows.Cell cellSpec : cellList) {
					TableRow.LayoutParams lp = new TableRow.LayoutParams();
					lp.span = 1;
					// Same grid-line margins as the header cells.
					lp.setMargins(isFirst ? TableRows.margin : 0, TableRows.margin, TableRows.margin, -TableRows.margin);
					final TextView ws = rowBuilder.table.createCell(cellSpec.text, cellSpec.textColor,
							cellSpec.backgroundColor, cellSpec.gravity
					);
					ws.setWidth(cellSpec.width);
					// Bold and italic gives bold italic, bold alone gives bold, and italic
					// alone gives italic.
					if (cellSpec.bold) {
						if (TableRows.Cell.isItalic(cellSpec)) {
							ws.setTypeface(ws.getTypeface(), Typeface.BOLD_ITALIC);
						} else
							ws.setTypeface(ws.getTypeface(), Typeface.BOLD);
					} else if (TableRows.Cell.isItalic(cellSpec))
						ws.setTypeface(ws.getTypeface(), Typeface.ITALIC);

					line.addView(ws, lp);
					isFirst = false;
				}

				line.setBackgroundColor(gridColor);

				TableLayout tableLayout = new TableLayout(rowBuilder.activity);
				tableLayout.addView(line);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT
				);

				rowBuilder.container.addView(tableLayout, params);
				// Tracked so the next render can remove it.
				rowBuilder.views.add(tableLayout);
			}
		}

	}


	/**
	 * Builds the menu items in this order: value filter; range filter for date, check, unit and
	 * decimal fields; the sort label for the stored direction; and clear filter when the session
	 * has applied actions.
	 */
	public static void showFilterMenu(final TableViewHolder table, final ColumnKey colKey) {

		Boolean sortDesc;
		final Map<String, Boolean> sortState = table.sortState;
		final CellKey key = (CellKey)colKey;
		sortDesc = sortState.get(key.fullName());
		boolean sortDescending = sortDesc != null && sortDesc;

		// Same string resource as filterOrLabel, so the listener's label match still works.
		table.filterItems = new String[] { SyncService.getResources().getString(R.string.str_apply_filter) };
		final GridSession session = (GridSession)table.fragment.getReportState().reportSource;
		Cell cell = session.getRowAxis().cells.get(key);
		// A missing cell gives a null field, which leaves out the range filter item.
		final BaseField field = cell != null ? cell.key : null;

		if (field != null && (field.isDateType() || field.isCheckType() ||
				field.isUnit() || field.isDecimal())) {
			table.filterItems = ArrayUtils.appendElement(table.filterItems, filterAndLabel);
		}

		table.filterItems = ArrayUtils.appendElement(table.filterItems,
				sortDescending ? sortDescLabel : sortAscLabel);

		boolean hasFilter = session.appliedActions != null;
		if (hasFilter) {
			table.filterItems = ArrayUtils.appendElement(table.filterItems,
				SyncService.getResources().getString(R.string.str_clear_filter));
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(table.fragment.getActivity());
		builder.setTitle(key.fullName());
		builder.setItems(table.filterItems, new FilterMenuListener(table, key, sortDescending));
		builder.show();
	}

	/**
	 * Every table cell is made here: one line, cut off with an ellipsis, monospace, pixel-sized
	 * text and equal padding, so the constructor's measurement matches real cells.
	 */
	public TextView createCell(String contents, int textColor, int backgroundColor, int gravity) {

		final TextView tv = new TextView(fragment.getActivity());
		tv.setText(OverrideMap.lookup(contents));
		tv.setSingleLine(true);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, SyncService.getResources().getDimension(R.dimen.font_11));
		tv.setTypeface(Typeface.MONOSPACE);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setTextColor(textColor);
		tv.setBackgroundColor(backgroundColor);
		tv.setGravity(gravity);
		tv.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);

		return tv;
	}


	/**
	 * Shows FilterDialog for one column; confirming it submits the given action through the
	 * fragment, and range selects the range form.
	 */
	public final void openFilterEditor(final GridAction selAction, ColumnKey colKey, boolean range) {
		FilterDialog dialog = new FilterDialog((ActionBarActivityBase)fragment.getActivity(),
				fragment.getReportState().reportSource, colKey, selAction, range, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				fragment.submitRequest(selAction);
			}
		});
		dialog.show();
		// Clearing these flags after show lets the dialog window take focus and raise the soft
		// keyboard.
		dialog.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	}




}
