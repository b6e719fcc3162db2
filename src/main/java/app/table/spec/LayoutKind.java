/*
 * Four constants carrying no data, one per view of the report.
 */
package app.table.spec;

/**
 * The views a poll's votes report can open in: a list of votes, the vote table, the map of voter
 * locations, or the server's html page.
 */
public enum LayoutKind {
    LIST,
    TABLE,
    MAP,
    HTML
}
