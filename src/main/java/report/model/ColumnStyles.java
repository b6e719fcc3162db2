/*
 * Three public collections that callers fill directly. The map's insertion order keeps the order
 * in which votes were added.
 */
package report.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The votes of a report for its list view, by vote id: the votes of the user's contacts (names)
 * and those of everyone else (dates).
 */
public class ColumnStyles {
    public final List<String> names = new ArrayList<>();
    public final List<String> dates = new ArrayList<>();
    public final Map<String, Column> entries = new LinkedHashMap<>();
}
