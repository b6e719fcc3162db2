/*
 * A plain holder with public mutable fields, filled either by TableQueryFactory.create from a
 * poll's votes or by TableQueryFactory.register from a web table; fields that a path does not set
 * stay null.
 */
package app.sync.query.table;

import app.form.logic.Marker;
import app.serialization.JsonObject;
import app.table.spec.LayoutKind;
import app.table.spec.Snapshot;
import app.table.spec.TableSpec;
import app.token.Token;

/**
 * A report ready for the votes browser: what it shows (a poll's votes or a web table), how it is
 * laid out, and which handler acts on its rows.
 */
public class QueryResult {
    /** The view the report opens in. */
    public LayoutKind type;
    /** The poll (or enterprise) the report belongs to. */
    public Token key;
    /** The table layout, with the votes for the list view. */
    public TableSpec plan;
    /** The poll's definition; null for a web table. */
    public Marker schema;
    /** The answer indexes the report covers. */
    public int[] indexes;
    /** The table (a GridSession). */
    public Snapshot filter;
    /**
     * The screen's title: the view name, the poll title or the poll's display label in create, and
     * the form name in register.
     */
    public String title;
    /** The dashboard or form the report was opened from, if any. */
    public String parentKey;
    /** The parameters the report was queried with. */
    public JsonObject extra;
    /** Class name of the RowActionHandler for the rows; null for the default one. */
    public String label;
}
