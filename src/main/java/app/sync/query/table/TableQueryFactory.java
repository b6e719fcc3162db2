/*
 * Both create and register fill a QueryResult and leave it as this handler's result: create
 * through the inherited dispatch, register by assigning it under the handler's own lock, the same
 * monitor that get and dispatch use. buildTable turns the decoded votes into a GridSession table
 * plus a TableSpec whose styles hold one list-view entry per voter. launch then opens
 * BrowserPollVotes, which reads whichever report was stored last.
 */
package app.sync.query.table;

import app.contact.activity.ActionBarActivityBase;
import app.form.logic.Field2;
import app.form.logic.Marker;
import app.form.logic.Template;
import app.grid.session.GridSession;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.serialization.JsonObject;
import app.sync.request.ResponseHandler;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.table.cell.BooleanCellValue;
import app.table.cell.CellRange;
import app.table.cell.CellStore;
import app.table.cell.ContactCellValue;
import app.table.cell.DateTimeCellValue;
import app.table.cell.LocationCellValue;
import app.table.cell.TableCellValue;
import app.table.cell.TextCellValue;
import app.table.model.Cell;
import app.table.model.ColumnKey;
import app.table.model.ColumnMap;
import app.table.model.HeaderColumnMap;
import app.table.model.PlainColumnMap;
import app.table.spec.LayoutKind;
import app.table.spec.TableSpec;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.util.StringInterner;
import app.util.TextUtils2;

import com.lorvalix.view.browser.reports.votes.BrowserPollVotes;
import com.weltatix.dto.http.web.poll.DtoPollVotesBrowserResult;

import contact.DataInput;

import java.util.LinkedHashMap;

import report.model.Column;

/**
 * Builds the report the votes browser shows: from a poll's votes ("v1/pollGetVotesBrowser") or
 * from a web service's table (register). The last report built is the one the browser opens.
 */
public class TableQueryFactory extends ResponseHandler.ContactResponseHandler {

    /**
     * tags: the request marker, the answer indexes, the view type and the view name.
     */
    @Override
    public Object create(Object output, Object[] tags) {
        DtoPollVotesBrowserResult votes = new DtoPollVotesBrowserResult((DataInput) output);
        QueryResult report = new QueryResult();
        report.key = votes.pollId;
        // tags[0], the request marker, is not read here.
        report.indexes = (int[]) tags[1];
        // A missing view type falls back to the table view.
        report.type = tags[2] == null ? LayoutKind.TABLE : (LayoutKind) tags[2];
        PollStateView poll = SyncService.INSTANCE.dbPollCentral.fetch(votes.pollId);
        // schema stays null when the poll is not in the local store, which leaves buildTable with
        // no option labels.
        report.schema = poll == null ? null : ((PollState) poll).getRecord();
        // Title precedence: the non-empty view name in tags[3], then the stored poll's title, then
        // the display label for the poll id.
        report.title = !TextUtils2.isNullOrEmpty((String) tags[3]) ? (String) tags[3] : poll != null ? ((PollState) poll).getTitle() : SyncCentral.getDisplayLabel(votes.pollId);
        buildTable(report, votes);
        return report;
    }

    /**
     * The votes as a table: one row per voter, with the voter, the vote time, one column per
     * answer and the place voted from; and the same votes for the list view.
     */
    public static void buildTable(QueryResult report, DtoPollVotesBrowserResult votes) {
        StringInterner interner = new StringInterner();
        // Columns go into fields and one row per voter goes into rows; both maps and the cell
        // store share one StringInterner.
        ColumnMap fields = new PlainColumnMap(interner, new LinkedHashMap<ColumnKey, Cell>());
        ColumnMap rows = new HeaderColumnMap(interner, new LinkedHashMap<ColumnKey, Cell>());
        CellStore values = new CellStore(interner);

        ColumnKey voterKey = fields.addText("Voter");
        ColumnKey timeKey = fields.addText("Time");
        Field2[] options = report.schema == null ? new Field2[0] : ((Template) report.schema).group.getChildren();
        // At least one answer column always exists, so the clamping below always has a target;
        // with no options there is a single column titled "Answer".
        ColumnKey[] answerKeys = new ColumnKey[Math.max(options.length, 1)];
        for (int i = 0; i < answerKeys.length; i++) {
            String label = i < options.length ? options[i].getText() : null;
            // Options whose text is null or empty also get the "Answer" title.
            answerKeys[i] = fields.addText(label == null || label.isEmpty() ? "Answer" : label);
        }
        ColumnKey locationKey = null;

        // The plan gets its own empty CellStore; the vote cells go into values, which becomes the
        // GridSession.
        TableSpec plan = new TableSpec(fields, rows, new CellStore(interner));
        for (DtoPollVotesBrowserResult.ContactLine voter : votes.contacts) {
            ColumnKey row = rows.addText(voter.contactId.toString());
            values.put(fields, rows, new CellRange(voterKey, row), new ContactCellValue(voter.name, voter.contactId.toString(), voter.photoId));
            long lastVote = 0L;
            DtoPollVotesBrowserResult.OptionResult place = null;
            String optionName = null;
            for (DtoPollVotesBrowserResult.OptionResult result : voter.results) {
                // Out-of-range option indexes are clamped into the columns: with 3 answer columns,
                // index 5 lands in column 2 and -1 in column 0.
                int index = Math.min(Math.max(result.optionIndex, 0), answerKeys.length - 1);
                // Free-text answers show their text; every other answer becomes a boolean cell.
                TableCellValue value = result.input != null ? new TextCellValue(result.input) : new BooleanCellValue();
                values.put(fields, rows, new CellRange(answerKeys[index], row), value);
                // The >= means that among results with the same time the later one wins, so
                // optionName names the answer column of the latest vote.
                if (result.voteTime >= lastVote) {
                    lastVote = result.voteTime;
                    optionName = fields.getCell(answerKeys[index]).text();
                }
                // If several results carry a location, the last one wins.
                if (result.location != null) {
                    place = result;
                }
            }
            // No time cell is written when no result has a time above zero.
            if (lastVote > 0L) {
                values.put(fields, rows, new CellRange(timeKey, row), new DateTimeCellValue(lastVote));
            }
            if (place != null) {
                // The Location column is added only on first need, so it comes after the answer
                // columns and is absent when no voter has a location.
                if (locationKey == null) {
                    locationKey = fields.addText("Location");
                }
                values.put(fields, rows, new CellRange(locationKey, row), new LocationCellValue(place.location));
            }
            // The list view keeps the user's contacts apart from everyone else.
            String id = voter.contactId.toString();
            plan.styles.entries.put(id, new Column(optionName, lastVote, place == null ? null : place.location));
            // Membership is checked by contact id: voters in the user's contacts go to names,
            // everyone else to dates.
            if (SyncService.INSTANCE.contacts.contains(voter.contactId)) {
                plan.styles.names.add(id);
            } else {
                plan.styles.dates.add(id);
            }
        }
        report.plan = plan;
        report.filter = new GridSession(fields, rows, values);
    }

    @Override
    public void launch(ActionBarActivityBase activity) {
        ActivityLauncher.openScreen(activity, BrowserPollVotes.class, null);
    }

    /**
     * Makes the table a web service answered (cached under cacheKey) the report the browser
     * opens next.
     */
    public static void register(String cacheKey, String formName, JsonObject response, Token pollId, JsonObject params, String extra) {
        // Unlike create, this builds no table from votes: the table comes from the web response,
        // and the browser is not opened here.
        QueryResult report = new QueryResult();
        report.type = LayoutKind.TABLE;
        report.key = pollId;
        report.title = formName;
        // Title and parentKey are both the form name.
        report.parentKey = formName;
        report.extra = params;
        report.label = extra;
        GridSession table = new GridSession(cacheKey);
        table.applyResult(cacheKey, response);
        report.filter = table;
        // The plan reuses the session's own axes and values, so it shares cells with filter
        // instead of holding a separate store.
        report.plan = new TableSpec(table.rowAxis, table.colAxis, table.values);
        TableQueryFactory factory = SyncService.INSTANCE.tableQueryFactory;
        // Locking the factory matches the synchronized get and reset in ContactResponseHandler, so
        // a screen reading the result sees the whole report.
        synchronized (factory) {
            factory.result = report;
        }
    }
}
