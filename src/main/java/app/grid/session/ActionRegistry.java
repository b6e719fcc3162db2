/*
 * Turns an action name into a new GridAction and defines the three action kinds. Each apply
 * changes the session's list of row keys in place: it sorts by one column's cell values, filters
 * rows against per-column conditions, or removes named rows. The parameters come from properties
 * in the action's locator, which must be set before GridSession calls apply. An unknown name
 * throws IllegalArgumentException.
 */
package app.grid.session;

import app.table.cell.TableCellValue;
import app.table.model.ColumnKey;
import app.table.property.HeaderKeysProperty;
import app.table.property.RowKeysProperty;
import app.table.property.ValuesProperty;

import report.filter.Filter2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Makes the table actions by name: SortByColAsc, SortByColDesc, FilterByValueOr, FilterByValueAnd
 * and DeleteRow.
 */
public class ActionRegistry {

    /**
     * Each call returns a new action with an empty locator; the caller must fill its properties
     * before adding it to a session.
     */
    public static GridAction create(String name) {
        switch (name) {
            case "SortByColAsc":
                return new SortAction(name, false);
            case "SortByColDesc":
                return new SortAction(name, true);
            case "FilterByValueOr":
                return new FilterAction(name, false);
            case "FilterByValueAnd":
                return new FilterAction(name, true);
            case "DeleteRow":
                return new DeleteRowsAction(name);
            default:
                throw new IllegalArgumentException("Unknown table action " + name);
        }
    }

    /**
     * Orders the rows by their value in the sort column; rows without a value go last.
     */
    public static class SortAction extends GridAction {
        public final boolean descending;

        public SortAction(String name, boolean descending) {
            super(name);
            this.descending = descending;
        }

        @Override
        public void apply(final GridSession session, List<ColumnKey> rows) {
            // The sort column comes from the locator's HeaderKeysProperty; without a sort key, the
            // row order is left as it is.
            final ColumnKey column = getColumnHandler().sortKey;
            if (column == null) {
                return;
            }
            // Collections.sort is stable, so rows with equal values keep their previous relative
            // order.
            Collections.sort(rows, new Comparator<ColumnKey>() {
                @Override
                public int compare(ColumnKey a, ColumnKey b) {
                    TableCellValue va = session.getCell(column, a);
                    TableCellValue vb = session.getCell(column, b);
                    boolean ha = va != null && va.hasValue();
                    boolean hb = vb != null && vb.hasValue();
                    if (!ha || !hb) {
                        // Empty cells sort after filled ones in either direction, because this
                        // branch returns before the descending flip; two empty cells count as
                        // equal.
                        return ha == hb ? 0 : ha ? -1 : 1;
                    }
                    // Cells of the same class compare through their own compareValue. Mixed
                    // classes fall back to case-insensitive text, so "apple" sorts before
                    // "Banana".
                    int c = va.getClass() == vb.getClass() ? va.compareValue(vb)
                            : va.toString().compareToIgnoreCase(vb.toString());
                    return descending ? -c : c;
                }
            });
        }
    }

    /**
     * Keeps the rows whose values pass the conditions: any of them (or), or all of them (and).
     * Each filtered column has an operator, a date flag and a value; an empty value sets no
     * condition.
     */
    public static class FilterAction extends GridAction {
        public final boolean all;

        public FilterAction(String name, boolean all) {
            super(name);
            this.all = all;
        }

        @Override
        public void apply(GridSession session, List<ColumnKey> rows) {
            // Conditions come as triples in the ValuesProperty strings, one triple per header
            // column i: args[3i] is the operator, args[3i+1] the date flag text, and args[3i+2]
            // the value.
            HeaderKeysProperty columns = getColumnHandler();
            String[] args = getThemeHandler().values;
            if (args == null || columns.headers.isEmpty()) {
                return;
            }
            Iterator<ColumnKey> it = rows.iterator();
            while (it.hasNext()) {
                ColumnKey row = it.next();
                // The or-mode starts from false and the and-mode from true, so the fold yields
                // any-of or all-of over the non-empty conditions.
                boolean keep = all;
                boolean any = false;
                // The loop stops when either the headers or the complete triples run out. For
                // example, 2 headers and 7 args examine i=0 (args 0 to 2) and i=1 (args 3 to 5).
                for (int i = 0; i < columns.headers.size() && 3 * i + 2 < args.length; i++) {
                    String value = args[3 * i + 2];
                    if (value == null || value.trim().isEmpty()) {
                        continue;
                    }
                    any = true;
                    boolean match = matches(session.getCell(columns.headers.get(i), row), args[3 * i],
                            Boolean.parseBoolean(args[3 * i + 1]), value.trim());
                    keep = all ? keep && match : keep || match;
                }
                // A row is removed only when at least one condition was set and the combined
                // result fails. Removal goes through the iterator so the list can shrink during
                // the loop.
                if (any && !keep) {
                    it.remove();
                }
            }
        }

        public static boolean matches(TableCellValue cell, String operator, boolean isDate, String value) {
            // A missing or empty cell matches only when the operator is exactly "!=".
            if (cell == null || !cell.hasValue()) {
                return "!=".equals(operator);
            }
            // A null operator means equality. The operator is trimmed and compared
            // case-sensitively, except "contains", which ignores case on both sides.
            String op = operator == null ? "=" : operator.trim();
            if ("contains".equalsIgnoreCase(op)) {
                return cell.toString().toLowerCase().contains(value.toLowerCase());
            }
            // The comparison is numeric only when both sides read as numbers; otherwise both sides
            // are compared as case-insensitive text. For example, "10" against "9" compares 10 >
            // 9, but "10a" against "9" compares text, where "10a" < "9".
            Double left = numberOf(cell, isDate);
            Double right = numberOf(value, isDate);
            int c;
            if (left != null && right != null) {
                c = Double.compare(left, right);
            } else {
                c = cell.toString().compareToIgnoreCase(value);
            }
            switch (op) {
                case "!=":
                case "<>":
                    return c != 0;
                case "<":
                    return c < 0;
                case "<=":
                    return c <= 0;
                case ">":
                    return c > 0;
                case ">=":
                    return c >= 0;
                // Any other operator, "=" included, tests equality.
                default:
                    return c == 0;
            }
        }

        static Double numberOf(TableCellValue cell, boolean isDate) {
            // A cell that yields a long compares by that number; otherwise its text is tried as a
            // number.
            Long number = cell.asLong();
            return number != null ? Double.valueOf(number) : numberOf(cell.toString(), false);
        }

        static Double numberOf(String text, boolean isDate) {
            // With the date flag set, a keyword that Filter2 recognises becomes the millisecond
            // time of the day it resolves to.
            if (isDate && Filter2.isDateKeyword(text)) {
                Calendar day = Filter2.resolveDateKeyword(text);
                return (double) day.getTimeInMillis();
            }
            try {
                // Surrounding spaces are trimmed. Text that is not a number gives null, which
                // makes matches fall back to text comparison.
                return Double.valueOf(text.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    /**
     * Drops the given rows.
     */
    public static class DeleteRowsAction extends GridAction {
        public DeleteRowsAction(String name) {
            super(name);
        }

        @Override
        public boolean supportsUndo() {
            // Removed rows cannot be brought back, so reset moves this action into the session's
            // pending actions, where it keeps applying.
            return false;
        }

        @Override
        public void apply(GridSession session, List<ColumnKey> rows) {
            // The keys to drop come from a copy of the locator's RowKeysProperty keys; keys not
            // present in the list are ignored.
            rows.removeAll(new ArrayList<>(getLocator().get(RowKeysProperty.class).keys));
        }
    }
}
