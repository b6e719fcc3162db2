/*
 * Empty interface with no methods, usable only as a type tag.
 */
package app.creator.poll;

public interface PollMarker {
}
