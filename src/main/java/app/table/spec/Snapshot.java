package app.table.spec;

/**
 * The data a votes report shows, as one state that the report's tabs share.
 */
public abstract class Snapshot {
}
