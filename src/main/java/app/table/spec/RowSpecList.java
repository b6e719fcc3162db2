/*
 * Converts header and total rows between JSON and lists of CellSpec. fromJson and toJson use the
 * same keys, with "color" and "background" holding textColor and backgroundColor.
 */
package app.table.spec;

import app.serialization.JsonArray;
import app.serialization.JsonObject;
import app.table.cell.CellPair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Rows of cells a table shows above its data (titles, totals): each row is a list of cells with
 * their text, style, alignment ("left", "center", otherwise right), the number of columns they
 * span, and their text and background colours.
 */
public class RowSpecList extends ArrayList<RowSpecList.RowSpec> {

    public static class CellSpec {
        public String text;
        public boolean bold;
        public boolean italic;
        public String gravity;
        /**
         * A cell covers one column unless told otherwise, and fromJson keeps that default when
         * "span" is absent.
         */
        public int span = 1;
        public String textColor;
        public String backgroundColor;

        /**
         * The text and background colours, or null when the cell sets neither.
         */
        public CellPair getColor() {
            // A pair is returned even when only one colour is set; the other colour stays null
            // inside it.
            return textColor == null && backgroundColor == null ? null : new CellPair(textColor, backgroundColor);
        }
    }

    public static class RowSpec implements Iterable<CellSpec> {
        public final List<CellSpec> cells = new ArrayList<>();

        @Override
        public Iterator<CellSpec> iterator() {
            return cells.iterator();
        }
    }

    /**
     * Reads an array of rows, each an array of cell objects.
     */
    public static RowSpecList fromJson(JsonArray rows) {
        RowSpecList list = new RowSpecList();
        // A null array gives an empty list, never null.
        if (rows == null) {
            return list;
        }
        for (int r = 0; r < rows.size(); r++) {
            RowSpec row = new RowSpec();
            // Each row is read from its raw Gson element, so a row that is not an array makes
            // getAsJsonArray throw.
            JsonArray cells = new JsonArray(rows.json.get(r).getAsJsonArray());
            for (int c = 0; c < cells.size(); c++) {
                JsonObject o = cells.getObject(c);
                CellSpec cell = new CellSpec();
                cell.text = o.optString("text");
                cell.bold = o.optBoolean("bold");
                cell.italic = o.optBoolean("italic");
                cell.gravity = o.optString("gravity");
                // A missing "span" falls back to 1, matching the field's default.
                cell.span = o.getInt("span", 1);
                cell.textColor = o.optString("color");
                cell.backgroundColor = o.optString("background");
                row.cells.add(cell);
            }
            list.add(row);
        }
        return list;
    }

    public JsonArray toJson() {
        JsonArray rows = new JsonArray();
        for (RowSpec row : this) {
            // The cells are collected as raw Gson objects because they go straight into the
            // wrapped rows array.
            com.google.gson.JsonArray cells = new com.google.gson.JsonArray();
            for (CellSpec cell : row) {
                JsonObject o = new JsonObject();
                o.putString("text", cell.text);
                // Every key is written, so a row read back by fromJson keeps each cell's span,
                // flags and colours.
                o.put("bold", cell.bold);
                o.put("italic", cell.italic);
                o.putString("gravity", cell.gravity);
                o.put("span", cell.span);
                o.putString("color", cell.textColor);
                o.putString("background", cell.backgroundColor);
                cells.add(o.json);
            }
            rows.json.add(cells);
        }
        return rows;
    }
}
