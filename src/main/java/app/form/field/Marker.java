/*
 * Lets a field hand out the indented tree its values come from.
 */
package app.form.field;

import app.tree.IndentedTree;

/**
 * A field whose values are picked from an indented lookup tree.
 */
public interface Marker {

    IndentedTree getLookup();
}
