/*
 * Marker interface with no members; FormField.getCellByName returns its bound cells through this
 * type.
 */
package app.form.state;

public interface CellReference {

}
