/*
 * Builds a three-row table in memory, then checks how a GridSession behaves as sort and filter
 * actions are added and cleared, and that a post cell survives a JSON round trip. Field columns
 * and per-row keys live in separate column maps sharing one interner. Cell values are keyed by a
 * range pairing a field with a row. The session is built only after every cell is stored, and
 * actions are applied to it in the order they are added.
 */
package report.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.grid.session.ActionRegistry;
import app.grid.session.GridAction;
import app.grid.session.GridSession;
import app.serialization.JsonObject;
import app.table.cell.CellRange;
import app.table.cell.CellStore;
import app.table.cell.NumberCellValue;
import app.table.cell.PostCellValue;
import app.table.cell.TableCellValue;
import app.table.cell.TextCellValue;
import app.table.model.Cell;
import app.table.model.ColumnKey;
import app.table.model.ColumnMap;
import app.table.model.HeaderColumnMap;
import app.table.model.PlainColumnMap;
import app.util.StringInterner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;

@RunWith(RobolectricTestRunner.class)
public class ReportTableTest {

    @Test
    public void sortFilterAndCsvExportWorkOnTheVotesTable() {
        StringInterner interner = new StringInterner();
        ColumnMap fields = new PlainColumnMap(interner, new LinkedHashMap<ColumnKey, Cell>());
        ColumnMap votes = new HeaderColumnMap(interner, new LinkedHashMap<ColumnKey, Cell>());
        CellStore values = new CellStore(interner);
        ColumnKey name = fields.addText("Name");
        ColumnKey age = fields.addText("Age");
        // Each entry holds the row key, the name and the age; the embedded quotes in the first
        // name exercise CSV escaping.
        String[][] rows = {{"u1", "Ann \"A\"", "30"}, {"u2", "Bob", "41"}, {"u3", "Cy", "25"}};
        for (String[] r : rows) {
            ColumnKey row = votes.addText(r[0]);
            values.put(fields, votes, new CellRange(name, row), new TextCellValue(r[1]));
            values.put(fields, votes, new CellRange(age, row), new NumberCellValue(Long.valueOf(r[2])));
        }
        GridSession table = new GridSession(fields, votes, values);

        GridAction sort = ActionRegistry.create("SortByColDesc");
        sort.getColumnHandler().setSortKey(age);
        table.addAction(sort);
        // Rows come out by Age descending (41, 30, 25) under a header line; every field is quoted,
        // inner quotes are doubled and each line ends with CRLF.
        assertEquals("\"Name\",\"Age\"\r\n\"Bob\",\"41\"\r\n\"Ann \"\"A\"\"\",\"30\"\r\n\"Cy\",\"25\"\r\n",
                new ExportFormats.CsvExporter().render(table));

        GridAction filter = ActionRegistry.create("FilterByValueOr");
        filter.getColumnHandler().addHeader(age);
        // With the threshold 28, only age 25 fails, so two of the three rows remain.
        filter.getThemeHandler().values = new String[]{">", "false", "28"};
        table.addAction(filter);
        assertEquals(2, table.getColAxis().size());

        // Clearing the filters brings every row back.
        table.reset();
        assertEquals(3, table.getColAxis().size());
    }

    @Test
    public void aPostCellWithoutTextHasNoValueAfterItIsWrittenAndReadBack() {
        JsonObject json = new JsonObject();
        // The text argument is null here, which is the case under test.
        new PostCellValue("p1", null, true).writeTo(json);
        // The value is rebuilt from the written JSON alone.
        assertFalse(TableCellValue.create(json).hasValue());
    }
}
