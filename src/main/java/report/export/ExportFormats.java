/*
 * Turns a report table into file text and writes it into the app cache. Each Exporter's render
 * builds the text from the GridSession, and export writes it to the "reports" folder under the
 * report name plus the extension. The two table formats take their columns from getRowAxis and
 * their rows from the keys of getColAxis, and they skip hidden columns in both the header and the
 * cells so the two line up.
 */
package report.export;

import android.text.TextUtils;

import app.core.model.web.WebFormItem;
import app.grid.session.GridSession;
import app.sync2.SyncService;
import app.table.cell.TableCellValue;
import app.table.model.Cell;
import app.table.model.CellKey;
import app.table.model.ColumnKey;
import app.ui.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The formats a report table can be saved in, in the order the save dialogs list them: CSV, an
 * HTML table, and the server's own HTML report. Files go to the "reports" folder of the app's
 * cache, named after the report.
 */
public class ExportFormats {

    /**
     * LinkedHashMap keeps insertion order, which is the order the formats are listed in.
     */
    public static final Map<String, Exporter> formats = new LinkedHashMap<>();

    static {
        formats.put("csv", new CsvExporter());
        formats.put("html", new HtmlExporter());
        formats.put("htmlReport", new HtmlReportExporter());
    }

    public abstract static class Exporter {
        public final String extension;

        public Exporter(String extension) {
            this.extension = extension;
        }

        /**
         * The report's text in this format, or null when there is nothing to write.
         */
        public abstract String render(GridSession session);

        /**
         * Writes the file named after the report; null when nothing was written.
         */
        public File export(GridSession session, String name) {
            String text = render(session);
            // A null render writes nothing, so no file is created.
            if (text == null) {
                return null;
            }
            // The result of mkdirs is not checked; if the folder is missing, opening the stream
            // throws, and the error is logged and null is returned.
            File dir = new File(SyncService.INSTANCE.context.getCacheDir(), "reports");
            dir.mkdirs();
            // HtmlExporter and HtmlReportExporter share the "html" extension, so with the same
            // name one file replaces the other.
            File file = new File(dir, name + "." + extension);
            Writer out = null;
            try {
                out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
                out.write(text);
                return file;
            } catch (IOException e) {
                AppLogger.logError(e, "ExportFormats.export");
                return null;
            } finally {
                // Closing flushes the writer; a close failure is ignored and the file is still
                // returned.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        /**
         * Delegates to export and returns the same result.
         */
        public File exportToFile(GridSession session, String name) {
            return export(session, name);
        }
    }

    /**
     * Column titles, then one line per row; every value quoted, quotes doubled.
     */
    public static class CsvExporter extends Exporter {
        public CsvExporter() {
            super("csv");
        }

        @Override
        public String render(GridSession session) {
            StringBuilder b = new StringBuilder();
            boolean first = true;
            for (Map.Entry<ColumnKey, Cell> column : session.getRowAxis()) {
                // The same hidden check runs in the header and in each row, so every row has as
                // many values as the header has titles.
                if (((CellKey) column.getKey()).hidden) {
                    continue;
                }
                b.append(first ? "" : ",").append(quote(column.getValue().text()));
                first = false;
            }
            // Every line, the header included, ends with CRLF.
            b.append("\r\n");
            for (ColumnKey row : session.getColAxis().keySet()) {
                first = true;
                for (Map.Entry<ColumnKey, Cell> column : session.getRowAxis()) {
                    if (((CellKey) column.getKey()).hidden) {
                        continue;
                    }
                    TableCellValue value = session.getCell(column.getKey(), row);
                    // A missing cell is written as an empty quoted value.
                    b.append(first ? "" : ",").append(quote(value == null ? "" : value.toString()));
                    first = false;
                }
                b.append("\r\n");
            }
            return b.toString();
        }

        public static String quote(String text) {
            // The text must not be null. For example, He said "hi" becomes "He said ""hi""", with
            // quotes around it.
            return "\"" + text.replace("\"", "\"\"") + "\"";
        }
    }

    /**
     * The table as an HTML page: a header row of column titles, then the rows.
     */
    public static class HtmlExporter extends Exporter {
        public HtmlExporter() {
            super("html");
        }

        @Override
        public String render(GridSession session) {
            // The charset declared in the page matches the UTF-8 that export writes.
            StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><table border=\"1\"><tr>");
            for (Map.Entry<ColumnKey, Cell> column : session.getRowAxis()) {
                if (!((CellKey) column.getKey()).hidden) {
                    // htmlEncode escapes the titles and cell values so their text cannot break the
                    // table markup.
                    b.append("<th>").append(TextUtils.htmlEncode(column.getValue().text())).append("</th>");
                }
            }
            b.append("</tr>");
            for (ColumnKey row : session.getColAxis().keySet()) {
                b.append("<tr>");
                for (Map.Entry<ColumnKey, Cell> column : session.getRowAxis()) {
                    if (((CellKey) column.getKey()).hidden) {
                        continue;
                    }
                    TableCellValue value = session.getCell(column.getKey(), row);
                    b.append("<td>").append(value == null ? "" : TextUtils.htmlEncode(value.toString())).append("</td>");
                }
                b.append("</tr>");
            }
            return b.append("</table></body></html>").toString();
        }
    }

    /**
     * The HTML report the server sent with the table; nothing when it sent none.
     */
    public static class HtmlReportExporter extends Exporter {
        public HtmlReportExporter() {
            super("html");
        }

        @Override
        public String render(GridSession session) {
            WebFormItem serverState = session.getServerState();
            // Gives null when there is no server state, and the same null when the state holds no
            // report, so export then writes nothing.
            return serverState == null ? null : serverState.htmlReport;
        }
    }
}
