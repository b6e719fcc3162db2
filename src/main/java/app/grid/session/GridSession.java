/*
 * Holds the table's two axes, its cell values and the baseline row map, and derives the displayed
 * vote axis from them. rebuild copies the baseline row keys, runs the pending actions and then the
 * applied ones over that list, and writes the result back as colAxis.cells. Every change, whether
 * a new action, a reset or a server answer, therefore ends in rebuild. applyResult replaces the
 * columns, baseline, values, row specs and possibly the colours before rebuilding, and it keeps
 * the user's actions.
 */
package app.grid.session;

import app.core.model.web.WebFormItem;
import app.grid.snapshot.DeltaGridSnapshot;
import app.serialization.JsonObject;
import app.table.cell.CellRange;
import app.table.cell.CellSnapshot;
import app.table.cell.CellStore;
import app.table.cell.TableCellValue;
import app.table.model.Cell;
import app.table.model.ColumnKey;
import app.table.model.ColumnMap;
import app.table.model.HeaderColumnMap;
import app.table.model.PlainColumnMap;
import app.table.spec.RowSpecList;
import app.table.spec.Snapshot;
import app.util.StringInterner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A votes table as the report screens use it: one axis of fields (the table's columns, rowAxis),
 * one of votes (the table's rows, colAxis), and the values stored for each pair. Sorting, filtering
 * and removing rows are actions: each one reorders or drops entries of the vote axis, starting
 * again from the rows the table was built with. Clearing drops the actions that can be taken back.
 */
public class GridSession extends Snapshot {
    public final ColumnMap rowAxis;
    public final ColumnMap colAxis;
    public final CellStore values;
    public final Map<ColumnKey, Cell> baseline;
    public LayoutMetrics metrics = new LayoutMetrics();
    public WebFormItem serverState;
    public RowSpecList settings = new RowSpecList();
    /**
     * Actions that came with the table and were applied when it was built.
     */
    public ActionList pendingActions = new ActionList();
    /**
     * Actions the user applied since the last clear; null when there are none.
     */
    public ActionList appliedActions;

    /**
     * Key under which the web service's answer for this table is cached (WebTask.takeCached);
     * null for a table built on the device.
     */
    public String pendingRequest;

    public GridSession(ColumnMap rowAxis, ColumnMap colAxis, CellStore values) {
        this.rowAxis = rowAxis;
        this.colAxis = colAxis;
        this.values = values;
        // The baseline is a copy of the vote axis as built, in the same order. rebuild always
        // starts from it, so filtered rows come back once their action is gone.
        this.baseline = new LinkedHashMap<>(colAxis.cells);
    }

    /**
     * A table a web service fills in: empty until applyResult gets the answer cached under
     * pendingRequest.
     */
    public GridSession(String pendingRequest) {
        // Both axes and the store start empty, each with its own interner, so the table shows no
        // rows until applyResult supplies one.
        this(new PlainColumnMap(new StringInterner(), new LinkedHashMap<ColumnKey, Cell>()),
                new HeaderColumnMap(new StringInterner(), new LinkedHashMap<ColumnKey, Cell>()),
                new CellStore(new StringInterner()));
        this.pendingRequest = pendingRequest;
    }

    /**
     * Takes a web service's answer for this table (a "webTable" item): its server state and, when
     * it carries one, the table itself, which replaces the rows and columns shown. The user's
     * filters and sorting are applied again to the new rows. A null answer changes nothing.
     */
    public void applyResult(String key, JsonObject json) {
        if (json == null) {
            return;
        }
        // The key and server state are stored even when the answer carries no table.
        pendingRequest = key;
        WebFormItem item = new WebFormItem(new StringInterner(), json);
        serverState = item;
        DeltaGridSnapshot table = item.tableResult;
        if (table == null) {
            return;
        }
        // The column axis takes a copy of the answer's columns and is invalidated after the swap,
        // the same pair of steps rebuild uses on the vote axis.
        rowAxis.cells = new LinkedHashMap<>(table.columns.cells);
        rowAxis.invalidate();
        // The baseline is final, so it is cleared and refilled in place rather than replaced;
        // rebuild then derives the vote axis from it.
        baseline.clear();
        baseline.putAll(table.rows.cells);
        values.copyFrom(table.values);
        values.formatter = table.values.formatter;
        settings = table.rowSpecs;
        // Colours change only when the answer carries them; otherwise the current metrics stay.
        if (table.metrics != null) {
            metrics = table.metrics;
        }
        // The applied and pending actions are kept, so the user's sorting and filtering are
        // replayed over the new rows.
        rebuild();
    }

    public ColumnMap getRowAxis() {
        return rowAxis;
    }

    public ColumnMap getColAxis() {
        return colAxis;
    }

    public WebFormItem getServerState() {
        return serverState;
    }

    public RowSpecList getSettings() {
        return settings;
    }

    /**
     * The value of the field column for the vote row, or null when none is stored.
     */
    public TableCellValue getCell(ColumnKey field, ColumnKey vote) {
        // The field comes first and the vote second, the same order GridSnapshot uses when it
        // stores values.
        return values.getValue(new CellRange(field, vote));
    }

    public CellSnapshot getCellStyle(ColumnKey field, ColumnKey vote) {
        return values.getSnapshot(new CellRange(field, vote));
    }

    /**
     * The list is created on first use. Each addition rebuilds at once, so adding n actions
     * replays the whole list n times.
     */
    public void addAction(GridAction action) {
        if (appliedActions == null) {
            appliedActions = new ActionList();
        }
        appliedActions.add(action);
        rebuild();
    }

    /**
     * Clears the filters and sorting; removed rows stay removed.
     */
    public void reset() {
        // Actions that cannot be undone move to pendingActions so they keep applying after the
        // clear. For example, applied [sort, delete, filter] leaves only the delete in effect.
        if (appliedActions != null) {
            for (GridAction action : appliedActions.actions) {
                if (!action.supportsUndo()) {
                    pendingActions.add(action);
                }
            }
        }
        appliedActions = null;
        colAxis.selection.set.clear();
        rebuild();
    }

    /**
     * Lays the vote axis out again from the rows the table was built with.
     */
    public void rebuild() {
        // A new list is made each time, so actions can reorder or drop entries without touching
        // the baseline.
        List<ColumnKey> rows = new ArrayList<>(baseline.keySet());
        // Pending actions run first, then applied ones in the order they were added. For example,
        // a filter followed by a sort sorts only the rows the filter left.
        for (GridAction action : pendingActions.actions) {
            action.apply(this, rows);
        }
        if (appliedActions != null) {
            for (GridAction action : appliedActions.actions) {
                action.apply(this, rows);
            }
        }
        // The map keeps the order the actions left, and each kept row gets its baseline cell.
        Map<ColumnKey, Cell> cells = new LinkedHashMap<>(rows.size());
        for (ColumnKey row : rows) {
            cells.put(row, baseline.get(row));
        }
        colAxis.cells = cells;
        // Selected rows that were filtered out or removed are dropped from the selection, so it
        // names only rows that are shown.
        colAxis.selection.set.retainAll(cells.keySet());
        colAxis.invalidate();
    }
}
