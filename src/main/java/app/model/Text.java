/*
 * Marks a character sequence type; adds no members beyond CharSequence.
 */
package app.model;

public interface Text extends CharSequence {
}
