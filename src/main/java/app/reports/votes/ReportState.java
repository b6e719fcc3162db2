/*
 * Holds the state shared by the tabs of one opened report, copied from a QueryResult at
 * construction, plus the lazily created vote list. It also creates the row action handler named by
 * the result's label and points that handler back at this state.
 */
package app.reports.votes;

import app.browser.report.list.VoteListData;
import app.browser.votes.RowActionHandler;
import app.form.logic.Marker;
import app.serialization.JsonObject;
import app.sync.query.table.QueryResult;
import app.table.spec.LayoutKind;
import app.table.spec.Snapshot;
import app.table.spec.TableSpec;
import app.token.Token;

public class ReportState {
    /**
     * Not final: ListFragment sets it on first display and reuses it afterwards.
     */
    public VoteListData voteList;
    public final LayoutKind settings;
    public final Token contact;
    public final TableSpec report;
    public final Marker source;
    public final int[] viewTypes;
    public final Snapshot reportSource;
    public final String title;
    /** The dashboard the report was opened from, if any. */
    public final String parentKey;
    public final JsonObject timeInfo;
    public final RowActionHandler handler;
    public ReportState(QueryResult info) {
        settings = info.type;
        contact = info.key;
        report = info.plan;
        source = info.schema;
        viewTypes = info.indexes;
        reportSource = info.filter;
        this.title = info.title;
        parentKey = info.parentKey;
        timeInfo = info.extra;
        RowActionHandler handler;
        // falls back to the default handler when the named class can't be instantiated
        try {
            // A null label, an unknown class, a missing public no-argument constructor or a class
            // that is not a RowActionHandler all end in the catch block.
            handler = (RowActionHandler) Class.forName(info.label).newInstance();
        }
        catch (Exception ex) {
            handler = new RowActionHandler();
        }
        // Runs after both branches, so whichever handler is kept can reach this state.
        handler.controller = this;
        this.handler = handler;
    }
}
