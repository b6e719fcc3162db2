/*
 * Stores cell values and pairs keyed by resolved CellRange, so every lookup and write first
 * resolves the range with the shared interner. Writing a value also lets it intern its strings. It
 * then widens the column cells on both sides to fit the value's text length.
 */
package app.table.cell;

import app.table.model.ColumnMap;
import app.util.StringInterner;
import java.util.HashMap;
import java.util.Map;

public class CellStore {
    public StringInterner formatter;
    public Map<CellRange, TableCellValue> values = new HashMap<CellRange, TableCellValue>();
    public Map<CellRange, CellPair> pairs = new HashMap<CellRange, CellPair>();

    public CellStore(StringInterner formatter) {
        this.formatter = formatter;
    }

    public void copyFrom(CellStore cells) {
        // Shares the other store's maps rather than copying them, so later writes through either
        // store are seen by both.
        this.values = cells.values;
        this.pairs = cells.pairs;
    }

    public TableCellValue getValue(CellRange r) {
        r = r.resolve(formatter);
        TableCellValue value = values.get(r);
        return value;
    }

    public void put(ColumnMap keys1, ColumnMap keys2, CellRange r, TableCellValue v) {
        v.translate(formatter);
        CellRange resolved = r.resolve(formatter);
        values.put(resolved, v);

        int length = v.toString().length();
        // The primary map gets the left key and the other map the right key. Widths are looked up
        // with the unresolved range's keys.
        ColumnMap from = keys1.primary ? keys1 : keys2;
        ColumnMap to = !keys1.primary ? keys1 : keys2;

        from.getCell(r.getLeft()).growWidth(length);
        to.getCell(r.getRight()).growWidth(length);
    }

    public CellSnapshot getSnapshot(CellRange r) {
        r = r.resolve(formatter);
        return new CellSnapshot(values.get(r), pairs.get(r));
    }
}
