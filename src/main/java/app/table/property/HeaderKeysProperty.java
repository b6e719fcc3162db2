/*
 * Holds an ordered column list built by addHeader, and a single sort key that stays null until
 * setSortKey runs.
 */
package app.table.property;

import app.table.model.ColumnKey;

import java.util.ArrayList;
import java.util.List;

/**
 * The table columns an action works on: the filtered columns in order, or the column to sort by.
 */
public class HeaderKeysProperty {
    public final List<ColumnKey> headers = new ArrayList<>();
    public ColumnKey sortKey;

    public void addHeader(ColumnKey key) {
        headers.add(key);
    }

    public void setSortKey(ColumnKey key) {
        this.sortKey = key;
    }
}
