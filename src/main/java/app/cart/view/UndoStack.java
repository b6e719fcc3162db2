/*
 * A public last-in-first-out Stack of catalog items, with no logic of its own.
 */
package app.cart.view;

import java.util.Stack;

public class UndoStack {
    public Stack<CatalogItem> levels = new Stack<CatalogItem>();
}
