/*
 * Base of the table actions: a name plus a PropertySet locator that holds the action's parameters,
 * looked up by property class. Subclasses implement apply, which GridSession calls in order on
 * every rebuild. Each action sees the list as the actions before it left it, so an action must
 * rebuild its effect from its parameters every time and not depend on earlier calls.
 */
package app.grid.session;

import app.table.model.ColumnKey;
import app.table.property.HeaderKeysProperty;
import app.table.property.PropertySet;
import app.table.property.ValuesProperty;

import java.util.List;

/**
 * One step applied to the rows of a votes table (sort, filter, remove rows). Its parameters are
 * the properties in its locator.
 */
public abstract class GridAction {
    public final String name;
    public final PropertySet locator = new PropertySet();

    public GridAction(String name) {
        this.name = name;
    }

    public PropertySet getLocator() {
        return locator;
    }

    public HeaderKeysProperty getColumnHandler() {
        return locator.get(HeaderKeysProperty.class);
    }

    public ValuesProperty getThemeHandler() {
        return locator.get(ValuesProperty.class);
    }

    /**
     * Whether clearing the filters takes the action back; removed rows stay removed.
     */
    public boolean supportsUndo() {
        return true;
    }

    /**
     * Reorders or drops entries of rows, the row keys of the session in display order.
     */
    public abstract void apply(GridSession session, List<ColumnKey> rows);

    @Override
    public String toString() {
        return name;
    }
}
