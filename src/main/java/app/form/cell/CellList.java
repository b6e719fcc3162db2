/*
 * Holds the ordered cell entries of one panel and builds, trims and measures them. appendCell()
 * adds entries, removeEntries() filters them, and measureColumn() runs the shared CellMeasure and
 * then notifies the callback. toValueMap() turns the entries into a per-name summary of the empty
 * flag, display hint and field type.
 */
package app.form.cell;

import app.form.field.DateTimeValue;
import app.form.field.FieldValue;
import app.form.state.BoundField;
import app.form.state.FieldProvider;
import app.form.state.FormField;
import app.form.state.ValueSlot;
import app.util.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cell list.
 */
public class CellList
{
	public final CellBuilder builder;
	public final CellMeasure view;
	/**
	 * Replaced by a new list in removeEntries(), so any earlier reference to it keeps the old
	 * contents.
	 */
	public List<CellEntry> entries;

	public Map<String,String[]> toValueMap()
	{
		// A LinkedHashMap keeps the same key order as the entries.
		Map<String,String[]> valueMap = new LinkedHashMap<>();
		for (CellEntry entry : entries) {
			boolean[] isEmpty = new boolean[1];
			ValueSlot cell = entry.cell;
			FieldValue m = cell.model;
			// A model that reports isNull() is then cast to DateTimeValue, so null-valued models
			// here are expected to be of that class.
			isEmpty[0] = (m != null && m.isNull());
			String hint = "";
			if (isEmpty[0]) {
				DateTimeValue value = (DateTimeValue)m;
				boolean special = Utils.equalsSafe("SelectDate", value.kind)
					|| Utils.equalsSafe("SelectTime", value.kind)
					|| Utils.equalsSafe("EnterText", value.kind)
					|| Utils.equalsSafe("EnterValue", value.kind);
				if (special) {
					// For SelectDate the hint is the value's data. The other three kinds use the
					// cell's display text with line breaks removed, so "a\nb" gives "ab".
					hint = Utils.equalsSafe("SelectDate", value.kind)
						? value.data
						: cell.getDisplayText().replace("\n", "");
				}
				else {
					hint = value.getKind();
				}
			}
			else if (m != null) {
				hint = cell.definition.formatValue(m);
			}
			else if (cell.definition.isNineType()) {
				hint = "No";
			}
			// Key = cell name, Value = {null, empty flag as string, display text, field type}
			String[] values = {null, String.valueOf(isEmpty[0]), hint, cell.definition.type};
			valueMap.put(entry.name, values);
		}
		return valueMap;
	}

	public CellList(CellBuilder builder)
	{
		this.builder = builder;
		this.view = new CellMeasure(builder);
		entries = new ArrayList<>();
	}

	public CellEntry get(int index)
	{
		return entries.get(index);
	}

	public int size()
	{
		return entries.size();
	}

	/**
	 * Optional listener, called after each measureColumn().
	 */
	public Callback callback;

	public interface Callback
	{
		void onChanged();
	}

	/**
	 * Appends an existing cell or a new cell to this cell panel.
	 */
	public void appendCell(FieldProvider model, CellFactory cellFactory, String cellName)
	{
		ValueSlot cell;
		// Extended providers are cast to FormField, so they must also be FormField instances.
		if (model instanceof FieldProvider.ExtendedFieldProvider) {
			FormField formField = (FormField)model;
			// An existing adapter is reused as it is, with no value reset.
			cell = formField.getCellAdapter(cellName);
			if (cell == null) {
				cell = cellFactory.createCell(cellName);
				// A new cell copies the bound field's rules and is linked both ways, as the cell's
				// handler and the field's slot, before its value is set.
				BoundField valueCell = formField.cells.get(cellName);
				cell.dirty = valueCell.rules.getRequired();
				cell.hidden = valueCell.rules.getVisible();
				cell.required = valueCell.rules.disabled;
				cell.forced = valueCell.rules.readOnly;
				cell.editable = valueCell.rules.getExpanded();
				cell.handler = valueCell;
				valueCell.slot = cell;
				cell.setValue(valueCell.value);
			}
		}
		else {
			cell = cellFactory.createCell(cellName);
			// Plain providers give the cell their default value for that name.
			Object value = model.getDefault(cellName);
			cell.setValue(value);
		}
		CellEntry entry = new CellEntry(cellName, cell);
		entries.add(entry);
	}

	/**
	 * Removes the entries whose names are in the given set.
	 */
	public void removeEntries(Set<String> removedNameSet)
	{
		if (removedNameSet != null) {
			List<CellEntry> originals = entries;
			// The entries are filtered into a new list instead of being removed in place.
			List<CellEntry> filtered = new ArrayList<>(originals.size());
			for (CellEntry entry : originals) {
				if (!removedNameSet.contains(entry.name)) {
					filtered.add(entry);
				}
			}
			entries = filtered;
		}
	}

	/**
	 * Recomputes the widths from the current entries, then tells the callback.
	 */
	public void measureColumn()
	{
		view.measure(entries);
		if (callback != null) {
			callback.onChanged();
		}
	}
}
