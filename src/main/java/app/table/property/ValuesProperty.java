/*
 * A flat array read in threes, so two filtered columns make six entries.
 */
package app.table.property;

/**
 * The values a filter compares with: for each filtered column three entries, the operator, whether
 * the column holds dates ("true"/"false"), and the value.
 */
public class ValuesProperty {
    public String[] values;
}
