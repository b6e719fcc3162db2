/*
 * Empty type; RouteMap holds a KruskalSorter or null through it.
 */
package app.geo.route;

public interface Sorter {
}
