/*
 * The linked set ignores a repeated key and keeps the order of first insertion.
 */
package app.table.property;

import app.table.model.ColumnKey;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The table rows an action works on.
 */
public class RowKeysProperty {
    public final Set<ColumnKey> keys = new LinkedHashSet<>();

    public void add(ColumnKey key) {
        keys.add(key);
    }
}
