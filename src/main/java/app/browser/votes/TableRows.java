/*
 * Holds the state of the summary rows that TableViewHolder adds below the grid: the container they
 * go into, the views added so far (so a re-render can remove them) and the activity used to build
 * them. Cell turns one row spec into a resolved gravity, colours and style, and leaves its width
 * for the caller to fill from the column widths.
 */
package app.browser.votes;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import app.table.spec.RowSpecList.CellSpec;
import app.grid.session.LayoutMetrics;
import app.table.cell.CellPair;

import java.util.LinkedList;
import java.util.List;

public class TableRows {

    /**
     * Copied from cellMargin once, when the class is initialised.
     */
    public static final int margin = TableViewHolder.cellMargin;
    public final ViewGroup container;
    public List<View> views = new LinkedList<>();
    public Activity activity;
    public TableViewHolder table;

    public TableRows(TableViewHolder table) {
        activity = table.fragment.getActivity();
        this.table = table;
        this.container = table.rootView;
    }


    public static class Cell {

        /**
         * Starts at 0 and is filled in by TableViewHolder.renderTable.
         */
        public int width;
        public final int span;
        public final int textColor, backgroundColor;
        public final int gravity;
        public final String text;
        public final boolean bold;
        public final boolean italic;

        public static boolean isItalic(Cell c) { return c.italic; }

        public Cell(LayoutMetrics lm, CellSpec spec) {
            this.span = spec.span;
            String g = spec.gravity;
            // Any value other than "left" or "center", null included, aligns right.
            int gravity = Gravity.RIGHT;
            if (g != null) {
                if (g.equals("left")) {
                    gravity = Gravity.LEFT;
                } else if (g.equals("center")) {
                    gravity = Gravity.CENTER;
                }
            }
            this.gravity = gravity;

            int defaultText = lm.getSpecTextColor(), defaultBackground = lm.getSpecBackgroundColor();
            final CellPair colors = spec.getColor();
            // With no spec colours the LayoutMetrics defaults are used; otherwise the defaults are
            // passed to the pair as fallbacks.
            textColor = colors != null ? colors.firstColor(defaultText) : defaultText;
            backgroundColor = colors != null ? colors.secondColor(defaultBackground) : defaultBackground;

            this.text = spec.text;
            this.bold = spec.bold;
            this.italic = spec.italic;
        }
    }

}
