/*
 * Empty generic callback type; AsyncLoadTask casts it to a load request.
 */
package app.util.asyncresult;

public interface ResultCallback<V> {
}
