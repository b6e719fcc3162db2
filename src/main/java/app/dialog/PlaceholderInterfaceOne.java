/*
 * Marker interface with no methods; implementing it adds no behavior.
 */
package app.dialog;

public interface PlaceholderInterfaceOne {
}
