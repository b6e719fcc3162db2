/*
 * Holds a table as two column maps, one for columns and one for row ids, plus a CellStore of
 * values keyed by column and row, all sharing one StringInterner. writeTo and readFrom map the
 * table to and from JSON. Names and ids are written as their text, and readFrom looks them up by
 * that text to place each cell. readFrom adds to whatever is already held, except rowSpecs, which
 * it replaces.
 */
package app.grid.snapshot;

import app.form.field.FieldList;
import app.form.field.KeyedValue;
import app.serialization.JsonArray;
import app.serialization.JsonObject;
import app.table.cell.CellRange;
import app.table.cell.CellStore;
import app.table.cell.TableCellValue;
import app.table.model.Cell;
import app.table.model.ColumnKey;
import app.table.model.ColumnMap;
import app.table.model.HeaderColumnMap;
import app.table.model.PlainColumnMap;
import app.table.spec.RowSpecList;
import app.util.StringInterner;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A table a web service returned for a form: named columns, row ids, the value of each filled
 * cell, and rows of spec cells shown above the data. As JSON: "columns" (names), "types" (the
 * field type of each column, as a form's fields give it), "rows" (ids), "cells" (objects with
 * "row", "column" and the cell value's own members) and "rowSpecs".
 */
public class GridSnapshot {
    public final StringInterner interner;
    public final ColumnMap columns;
    public final ColumnMap rows;
    public final CellStore values;
    public RowSpecList rowSpecs = new RowSpecList();

    public GridSnapshot(StringInterner interner) {
        this.interner = interner;
        // Columns go into a PlainColumnMap and rows into a HeaderColumnMap, matching the axes
        // GridSession builds.
        this.columns = new PlainColumnMap(interner, new LinkedHashMap<ColumnKey, Cell>());
        this.rows = new HeaderColumnMap(interner, new LinkedHashMap<ColumnKey, Cell>());
        this.values = new CellStore(interner);
    }

    public TableCellValue getValue(ColumnKey column, ColumnKey row) {
        return values.getValue(new CellRange(column, row));
    }

    public void writeTo(JsonObject json) {
        JsonArray columnNames = new JsonArray();
        JsonArray columnTypes = new JsonArray();
        // Names and types come from the same key in one pass, so the "columns" and "types" arrays
        // stay index-aligned, which readFrom relies on.
        for (ColumnKey key : columns.keySet()) {
            columnNames.add(columns.getCell(key).text());
            columnTypes.add(columns.getCell(key).key.type);
        }
        JsonArray rowIds = new JsonArray();
        JsonArray cells = new JsonArray();
        for (ColumnKey row : rows.keySet()) {
            String rowId = rows.getCell(row).text();
            rowIds.add(rowId);
            for (ColumnKey column : columns.keySet()) {
                TableCellValue value = getValue(column, row);
                // Empty cells are left out, and readFrom then simply has no value for that pair.
                if (value != null) {
                    JsonObject cell = new JsonObject();
                    // The value writes its own members first, and "row" and "column" are added
                    // after it.
                    value.writeTo(cell);
                    cell.putString("row", rowId);
                    cell.putString("column", columns.getCell(column).text());
                    cells.add(cell);
                }
            }
        }
        json.put("columns", columnNames);
        json.put("types", columnTypes);
        json.put("rows", rowIds);
        json.put("cells", cells);
        if (!rowSpecs.isEmpty()) {
            json.put("rowSpecs", rowSpecs.toJson());
        }
    }

    /**
     * Adds the columns, rows and cells of the JSON to this table; cells naming an unknown row or
     * column, or of an unknown type, are left out.
     */
    public void readFrom(JsonObject json) {
        Map<String, ColumnKey> columnKeys = new LinkedHashMap<>();
        JsonArray columnNames = json.getJsonArray("columns");
        JsonArray columnTypes = json.getJsonArray("types");
        // A missing "columns" array adds no columns. A missing "types" array, or one shorter than
        // "columns", makes the extra columns plain text columns. For example, columns ["A","B"]
        // with types ["text"] give A a field column and B a text column.
        for (int i = 0; columnNames != null && i < columnNames.size(); i++) {
            String name = columnNames.getString(i);
            String type = columnTypes != null && i < columnTypes.size() ? columnTypes.getString(i) : null;
            // If a name repeats, columnKeys keeps the key of its last occurrence, so cells naming
            // it are stored there.
            columnKeys.put(name, type == null ? columns.addText(name)
                    : columns.addField(FieldList.createField(new KeyedValue(name, name), type, null)));
        }
        Map<String, ColumnKey> rowKeys = new LinkedHashMap<>();
        JsonArray rowIds = json.getJsonArray("rows");
        for (int i = 0; rowIds != null && i < rowIds.size(); i++) {
            String id = rowIds.getString(i);
            // Repeated row ids behave the same way: the last occurrence receives the cells.
            rowKeys.put(id, rows.addText(id));
        }
        JsonArray cells = json.getJsonArray("cells");
        for (int i = 0; cells != null && i < cells.size(); i++) {
            JsonObject cell = cells.getObject(i);
            // Cells are matched by text only against keys made in this call, so a cell naming a
            // column added by an earlier readFrom is dropped.
            ColumnKey column = columnKeys.get(cell.getString("column"));
            ColumnKey row = rowKeys.get(cell.getString("row"));
            // A null from TableCellValue.create, as for an unknown type, drops the cell.
            TableCellValue value = TableCellValue.create(cell);
            if (column != null && row != null && value != null) {
                values.put(columns, rows, new CellRange(column, row), value);
            }
        }
        // The specs are replaced rather than merged with any earlier ones.
        rowSpecs = RowSpecList.fromJson(json.getJsonArray("rowSpecs"));
    }
}
