/*
 * Shows a GridSession in a RecyclerView where each column-axis key is one list row and each
 * visible row-axis key is one TextView cell. The holder creates one label per non-hidden row-axis
 * key while walking the row-axis groups for widths. Binding walks the row axis directly and fills
 * the labels by index, so both walks must visit the visible keys in matching order. Cell colors
 * are layered from even/odd defaults through overrides, read-only, style and selection. Clicks and
 * long clicks toggle keys in the column-axis selection and tell the fragment.
 */
package app.browser.votes;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dialog.ImagePreviewDialog;
import app.grid.session.GridSession;
import app.grid.session.LayoutMetrics;
import app.sync2.SyncService;
import app.table.cell.CellPair;
import app.table.cell.CellSnapshot;
import app.table.cell.TableCellValue;
import app.table.model.Cell;
import app.table.model.CellKey;
import app.table.model.ColumnGroup;
import app.table.model.ColumnGroupList;
import app.table.model.ColumnKey;
import app.table.model.ColumnMap;
import app.table.model.SelectionSet;
import app.table.spec.Snapshot;
import app.ui.AndroidUtils;

import com.lorvalix.R;

import java.util.Map;

public class VotesTableAdapter extends RecyclerView.Adapter
{
	public VotesTableFragment fragment;
	public ImagePreviewDialog dialog;
	public final boolean multiSelect;
	public Snapshot model;

	public VotesTableAdapter(VotesTableFragment fragment, Snapshot model)
	{
		this.fragment = fragment;
		this.multiSelect = fragment.isMultiSelect();
		this.model = model;
	}

	@Override public int getItemCount()
	{
		GridSession grid = (GridSession)model;
		ColumnMap columns = grid.getColAxis();

		// One list row per column-axis key.
		return columns.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new VotesRowHolder(parent);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder h, final int pos)
	{
		VotesRowHolder holder = (VotesRowHolder)h;
		GridSession grid = (GridSession)model;
		LayoutMetrics metrics = grid.metrics;
		ColumnMap columns = grid.getColAxis();
		ColumnKey columnKey = columns.keyList().get(pos);
		SelectionSet selection = columns.selection;
		boolean isSelected = selection.contains(columnKey);
		// Zebra striping: position 0 uses the even colors, 1 the odd, and so on.
		boolean isEven = pos % 2 == 0;
		int defaultTextColor = isEven ? metrics.getEvenTextColor() : metrics.getOddTextColor();
		int defaultRowColor = isEven ? metrics.getEvenRowColor() : metrics.getOddRowColor();
		int readOnlyColor = fragment.getActivity().getResources().getColor(R.color.syncapp_text_readonly);
		int selectedColor = fragment.getActivity().getResources().getColor(R.color.syncapp_accent_light);

		int i = 0;
		for (Map.Entry<ColumnKey, Cell> dataRow : ((GridSession) model).getRowAxis())
		{
			ColumnKey rowKey = dataRow.getKey();
			// Hidden keys are skipped without advancing i, matching the holder, which creates no
			// label for them.
			if (((CellKey) rowKey).hidden) {
				continue;
			}

			CellSnapshot cellState = ((GridSession) model).getCellStyle(rowKey, columnKey);
			TableCellValue cellValue = cellState == null ? null : cellState.value;
			CellPair cellStyle = cellState == null ? null : cellState.pair;

			boolean isReadOnly = cellValue != null && cellValue.isReadOnly();
			// A per-key override replaces the stripe color for that cell.
			Integer rowColorOverride = metrics.getCellOverride(rowKey);
			int rowColor = rowColorOverride == null ? defaultRowColor : rowColorOverride;
			int textColor = defaultTextColor;
			if (isReadOnly)
			{
				textColor = readOnlyColor;
			}

			// Style comes after the read-only color and gets the current colors as fallbacks, so a
			// style color replaces the read-only one.
			if (cellStyle != null)
			{
				textColor = cellStyle.firstColor(textColor);
				rowColor = cellStyle.secondColor(rowColor);
			}

			// Selection is applied last: the text is darkened by a factor of 0.85 and the
			// background becomes the accent color.
			if (isSelected)
			{
				textColor = AndroidUtils.darkenColor(textColor, 0.85f);
				rowColor = selectedColor;
			}

			// "led" cells show a colored dot whose color is the cell value
			boolean isColor = cellValue != null && cellValue.getTypeName().equals("led");
			// A null value gives null text, clearing whatever a recycled label showed.
			String content = cellValue == null ? null : (isColor ? "⬤" : cellValue.toString());

			TextView label = holder.cells[i];
			label.setText(content);
			label.setTag(cellValue);
			if (isColor) {
				// For "led" cells the text color is the parsed cell string, set after selection
				// darkening, so the dot keeps its own color; a string Color.parseColor cannot read
				// throws IllegalArgumentException.
				int color = Color.parseColor(cellValue.toString());
				textColor = color;
			}
			label.setTextColor(textColor);
			label.setBackgroundColor(rowColor);
			label.setGravity(isColor ? Gravity.CENTER : Gravity.END);

			boolean imageType = cellValue != null && cellValue.getTypeName().equals("image");
			if (imageType) {
				// Image cells take the primary color, replacing every earlier text color, and open
				// a preview on click.
				label.setTextColor(fragment.getActivity().getResources().getColor(R.color.color_primary));
				label.setClickable(true);
				label.setFocusable(true);
				label.setOnClickListener(new ValueClickListener(this, cellValue));
			}
			else  {
				// Holders are recycled, so a label that showed an image before must lose its
				// listener and clickability here.
				label.setOnClickListener(null);
				label.setClickable(false);
				label.setFocusable(false);
			}

			i++;
		}
	}

	public class VotesRowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
	{
		public TextView[] cells;

		public VotesRowHolder(ViewGroup parent)
		{
			super(AndroidUtils.inflateLayout(parent, R.layout.browser_table_content_row));
			// Counts the non-hidden keys to size the label array.
			int numChildren = 0;
			for (Map.Entry<ColumnKey, Cell> c : ((GridSession) model).getRowAxis())
			{
				if (!((CellKey) c.getKey()).hidden)
				{
					numChildren++;
				}
			}
			cells = new TextView[numChildren];

			ColumnGroupList groupList = ((GridSession) model).getRowAxis().groupList();
			for (int j = 0, i = 0; j < groupList.size(); j++)
			{
				ColumnGroup group = groupList.groupAt(j);
				for (Map.Entry<ColumnKey, Cell> c : group)
				{
					ColumnKey rowKey = c.getKey();
					if (((CellKey) rowKey).hidden) {
						continue;
					}
					LinearLayout.LayoutParams layoutProtoParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					// Every label gets a left and a bottom margin; only the last label also gets a
					// right margin.
					layoutProtoParams.setMargins(TableViewHolder.cellMargin,
							0,
							i == numChildren - 1 ? TableViewHolder.cellMargin : 0,
							TableViewHolder.cellMargin);

					// The width depends on whether the key is alone in its group.
					int columnWidth = c.getValue().columnWidth(group.size() == 1);
					if (((CellKey) rowKey).hidden) {
						columnWidth = 0;
					}

					TextView label = new TextView(fragment.getActivity());
					label.setLayoutParams(layoutProtoParams);
					label.setTypeface(Typeface.MONOSPACE);
					label.setTextSize(TypedValue.COMPLEX_UNIT_PX, SyncService.getResources().getDimension(R.dimen.font_11));
					label.setSingleLine(true);
					label.setEllipsize(TextUtils.TruncateAt.END);
					label.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
					label.setPadding(TableViewHolder.cellPadding, TableViewHolder.quarterGap, TableViewHolder.cellPadding, TableViewHolder.quarterGap);
					label.setWidth(columnWidth);
					ViewGroup content = (ViewGroup)itemView;
					content.addView(label);
					cells[i++] = label;
				}
			}

			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
			// The grid color shows through the margins between labels.
			itemView.setBackgroundColor(((GridSession) model).metrics.gridColor);
		}

		public final void selectRow(SelectionSet selection, View row)
		{
			// In multi-select mode the first selected key is toggled off before the tapped key is
			// toggled. With {A} selected, tapping B gives {B}.
			if (multiSelect)
			{
				if (!selection.isEmpty()) {
					selection.toggle(selection.first());
				}
			}

			fragment.attachView(row);

			int pos = getAdapterPosition();
			GridSession grid = (GridSession) model;
			ColumnMap columns = grid.getColAxis();
			ColumnKey selectedKey = columns.keyAt(pos);
			selection.toggle(selectedKey);
			// In multi-select mode another row's highlight also changed, so every row is redrawn;
			// otherwise only this position is.
			if (multiSelect)
			{
				notifyDataSetChanged();
			}
			else
			{
				notifyItemChanged(pos);
			}

			fragment.updateMenu();
		}

		@Override public void onClick(final View row) {
			GridSession grid = (GridSession)model;
			ColumnMap columns = grid.getColAxis();
			SelectionSet selection = columns.selection;
			// A plain click does nothing until something is selected; the first selection comes
			// from a long click.
			if (selection.isEmpty()) {
				return;
			}

			selectRow(selection, row);
		}

		@Override public boolean onLongClick(final View row) {
			GridSession grid = (GridSession)model;
			ColumnMap columns = grid.getColAxis();
			SelectionSet selection = columns.selection;
			selectRow(selection, row);
			// Only the long click also reports the selection change to the fragment.
			fragment.onSelectionChanged();
			return true;
		}
	}

}
