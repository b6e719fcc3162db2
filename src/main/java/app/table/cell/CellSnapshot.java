/*
 * Bundles a cell's value and its pair, either of which may be null, as read together from a
 * CellStore.
 */
package app.table.cell;

public class CellSnapshot {
    public final CellPair pair;
    public final TableCellValue value;

    public CellSnapshot(TableCellValue value, CellPair pair) {
        this.value = value;
        this.pair = pair;
    }
}
