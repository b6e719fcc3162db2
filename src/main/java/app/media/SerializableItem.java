/*
 * Extends java.io.Serializable without adding members, so every implementor is serializable.
 */
package app.media;

import java.io.Serializable;

public interface SerializableItem extends Serializable {

}
