/*
 * Callbacks for reporting either one changed cell path or a wholesale data change; SelectorAdapter
 * turns them into RecyclerView refreshes.
 */
package app.form.adapter;

import app.form.state.CellPath;

public interface ItemChangeListener {
    void onItemChanged(CellPath path);
    void onDataChanged();
}
