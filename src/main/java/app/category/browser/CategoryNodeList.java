/*
 * Ordered map of child nodes. nodesByKey holds the nodes and keys holds their display order; both
 * stay null until the first addNode. swapNodes reorders keys and rebuilds the map so that
 * iteration follows the new order.
 */
package app.category.browser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CategoryNodeList implements Iterable<CategoryNode>
{
    public void addNode(CategoryNode node) {
        if (nodesByKey == null) {
            nodesByKey = new LinkedHashMap<>();
            keys = new ArrayList<>();
        }
        // Adding an existing key replaces the node but keeps its position, so keys gets no
        // duplicate.
        CategoryNode existing = nodesByKey.put(node.key, node);
        if (existing == null) {
            keys.add(node.key);
        }
    }

    @Override
    public Iterator<CategoryNode> iterator() {
        return nodesByKey == null ? EMPTY.iterator() : nodesByKey.values().iterator();
    }

    public int size() {
        return (nodesByKey == null) ? 0 : nodesByKey.size();
    }

    public void swapNodes(int position1, int position2) {
        // Positions must be valid indexes into keys. The map is refilled in the new key order
        // because a linked map iterates in insertion order.
        Collections.swap(keys, position1, position2);
        Map<String,CategoryNode> copy = new LinkedHashMap<>();
        for (String nodeKey : keys) {
            CategoryNode categoryNode = nodesByKey.get(nodeKey);
            copy.put(nodeKey, categoryNode);
        }
        nodesByKey.clear();
        nodesByKey.putAll(copy);
    }
    public List<String> keys;
    public Map<String, CategoryNode> nodesByKey;
    public static final List<CategoryNode> EMPTY = Collections.emptyList();
}
