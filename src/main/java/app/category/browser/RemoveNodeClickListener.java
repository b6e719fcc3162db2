/*
 * Dialog button listener that removes the node at a given position from the browser's current
 * node, then refreshes the list.
 */
package app.category.browser;

import android.content.DialogInterface;

public class RemoveNodeClickListener implements DialogInterface.OnClickListener {
    public RemoveNodeClickListener(CategoryListAdapter browser, int position) {
        this.adapter = browser;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CategoryNode node = (CategoryNode) adapter.getSelectableItem(position);
        CategoryNodeList nodes = adapter.host.currentNode().children;
        String key = node.key;
        // The key is removed from the order list only if the map held it. Clearing parent stops
        // ancestor and path walks from reaching the old tree.
        if (nodes.nodesByKey.remove(key) != null) {
            nodes.keys.remove(key);
        }
        node.parent=null;
        adapter.refreshOnIdle();
    }

    public final CategoryListAdapter adapter;
    public final int position;
}
