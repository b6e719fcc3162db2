/*
 * Marker interface with no members, implemented by RosterBase.
 */
package app.db.roster;

public interface RosterKind {
}
