/*
 * Groups the row and column maps with the merged header cells. Only renderer can change after
 * construction, and it stays null until it is set.
 */
package app.table.spec;

import app.table.cell.CellStore;
import app.table.model.ColumnKey;
import app.table.model.ColumnMap;

import report.model.ColumnStyles;

/**
 * Layout of a votes table: the row and column axes, the cells merged over them (header cells),
 * and the key of the column that renders the row headers, when there is one.
 */
public class TableSpec {
    public final ColumnMap rowModel;
    public final ColumnMap columnModel;
    public final CellStore merges;
    /**
     * Null means no column renders the row headers.
     */
    public ColumnKey renderer;
    /** The votes for the report's list view. */
    public final ColumnStyles styles = new ColumnStyles();

    public TableSpec(ColumnMap rowModel, ColumnMap columnModel, CellStore merges) {
        this.rowModel = rowModel;
        this.columnModel = columnModel;
        this.merges = merges;
    }
}
