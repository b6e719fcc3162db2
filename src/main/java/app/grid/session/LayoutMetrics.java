/*
 * Holds the colours for drawing a votes table. They are filled from the app's colour resources at
 * construction and can be overridden by name from a web table's JSON through readFrom. The getters
 * hand the values out. rowColors lets single rows carry their own background, which
 * getCellOverride returns in place of the even or odd colour.
 */
package app.grid.session;

import app.serialization.JsonObject;
import app.ui.util.ActivityLauncher;

import android.content.res.Resources;

import app.sync2.SyncService;
import app.table.model.ColumnKey;

import com.lorvalix.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Colours of a votes table: the grid lines, the header text and background, the text and
 * background of even and odd rows, the text and background of spec cells, and backgrounds set
 * for single rows.
 */
public class LayoutMetrics {
    public int gridColor;
    public int headerTextColor;
    public int headerBackgroundColor;
    public int evenTextColor;
    public int oddTextColor;
    public int evenRowColor;
    public int oddRowColor;
    public int specTextColor;
    public int specBackgroundColor;
    /**
     * Keyed by vote-row key. A row with no entry gets null from getCellOverride and uses the even
     * or odd row colour; nothing in this class adds entries.
     */
    public final Map<ColumnKey, Integer> rowColors = new HashMap<>();

    public LayoutMetrics() {
        // Defaults are loaded on every construction, including the one DeltaGridSnapshot makes
        // before readFrom, so names missing from the JSON keep these values.
        Resources res = SyncService.getResources();
        gridColor = res.getColor(R.color.bkg_transparent_3);
        headerTextColor = res.getColor(R.color.color_primary);
        headerBackgroundColor = res.getColor(R.color.syncapp_text_inverse_1);
        evenTextColor = res.getColor(R.color.syncapp_text_1);
        // Even and odd text share one default, and spec text uses the same one.
        oddTextColor = res.getColor(R.color.syncapp_text_1);
        evenRowColor = res.getColor(R.color.bkg_primary);
        oddRowColor = res.getColor(R.color.bkg_secondary);
        specTextColor = res.getColor(R.color.syncapp_text_1);
        specBackgroundColor = res.getColor(R.color.bkg_secondary);
    }

    /**
     * Takes the colours a web table names: "grid", "headerText", "headerBackground", "evenText",
     * "oddText", "evenRow", "oddRow", "specText" and "specBackground"; others keep their default.
     */
    public void readFrom(JsonObject colors) {
        // Each name is read on its own, so JSON holding only "grid" changes only gridColor.
        gridColor = color(colors, "grid", gridColor);
        headerTextColor = color(colors, "headerText", headerTextColor);
        headerBackgroundColor = color(colors, "headerBackground", headerBackgroundColor);
        evenTextColor = color(colors, "evenText", evenTextColor);
        oddTextColor = color(colors, "oddText", oddTextColor);
        evenRowColor = color(colors, "evenRow", evenRowColor);
        oddRowColor = color(colors, "oddRow", oddRowColor);
        specTextColor = color(colors, "specText", specTextColor);
        specBackgroundColor = color(colors, "specBackground", specBackgroundColor);
    }

    static int color(JsonObject colors, String name, int defaultColor) {
        // Only a null result keeps the default; any string present is handed to parseColor.
        String value = colors.optString(name);
        return value == null ? defaultColor : ActivityLauncher.jsonLogger.parseColor(value);
    }

    /** Text colour of even rows. */
    public int getEvenTextColor() {
        return evenTextColor;
    }

    /** Text colour of odd rows. */
    public int getOddTextColor() {
        return oddTextColor;
    }

    /** Background of even rows. */
    public int getEvenRowColor() {
        return evenRowColor;
    }

    /** Background of odd rows. */
    public int getOddRowColor() {
        return oddRowColor;
    }

    /** Text colour of spec cells without their own colours. */
    public int getSpecTextColor() {
        return specTextColor;
    }

    /** Background of spec cells without their own colours. */
    public int getSpecBackgroundColor() {
        return specBackgroundColor;
    }

    /**
     * The background set for this row, or null for the even/odd default.
     */
    public Integer getCellOverride(ColumnKey row) {
        return rowColors.get(row);
    }
}
