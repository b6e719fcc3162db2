/*
 * Builds an Android menu from dot-separated paths such as "a.b" and maps clicks back to those
 * paths. buildTree turns each path into a chain of MenuNode objects under a root without a title,
 * merging equal titles on the same level. addNodes then walks the tree into menu items and
 * sub-menus. Every node created is stored in itemsById under its generated id, which
 * handleItemSelected uses to rebuild the full path and open it as a dashboard item. addForKey
 * takes its paths from the channel visibility settings.
 */
package app.contact.activity;

import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import app.serialization.JsonObject;
import app.util.TextUtils2;
import app.sync2.SyncService;
import app.conversation.filter.ChannelVisibility;
import app.ui.util.ActivityLauncher;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class MenuBuilder {
    public boolean flatMenu;
    /**
     * Not cleared between builds; ids restart at 0 on each buildTree call, so a later build
     * overwrites entries that have the same ids.
     */
    public SparseArray<MenuNode> itemsById = new SparseArray<MenuNode>();
    public ActionBarActivityBase activity;

    public MenuBuilder(ActionBarActivityBase activity, boolean flatMenu) {
        this.activity = activity;
        this.flatMenu = flatMenu;
    }

    public void addPaths(Menu menu, List<String> paths) {
        // A LinkedHashSet drops repeated paths while keeping them in first-seen order.
        Set<String> set = new LinkedHashSet<String>();
        set.addAll(paths);
        buildTree(menu, set);
    }
    public void addPathsDeduped(Menu menu, List<String> paths) {
        Set<String> set = new LinkedHashSet<String>();
        set.addAll(paths);
        buildTree(menu, set);
    }

    public final void buildTree(Menu menu, Set<String> strings) {
        AtomicInteger ai = new AtomicInteger();
        MenuNode tree = new MenuNode();
        for (String s : strings) {
            String[] parts = TextUtils2.splitTrimmed(s, ".");
            if (parts.length > 0) {
                new MenuNode(itemsById, ai, tree, parts, 0);
            }
        }
        addNodes(menu, tree);
    }

    public boolean handleItemSelected(MenuItem item, JsonObject info) {
        MenuNode mi = itemsById.get(item.getItemId());
        if (mi != null) {
            StringBuilder pathBuilder = new StringBuilder();
            mi.appendPath(pathBuilder);
            ActivityLauncher.openDashboardItem(activity, pathBuilder.toString(), info);
            return true;
        }
        return false;
    }

    // Add all child items, correctly handling nesting
    public static void addNodes(Menu menu, MenuNode tree) {
        Collection<MenuNode> nodes = tree.children.values();
        for (MenuNode n2 : nodes) {
            Map<String, MenuNode> gc = n2.children;
            if (gc.isEmpty()) {
                // Leaf node, just add as menu item
                menu.add(0, n2.id, 0, n2.title);
            } else {
                // Example: paths "a.b", "a.c" and "d" give the root two children, so "a" becomes a
                // sub-menu holding b and c beside the leaf d. With only "a.b" and "a.c" the root
                // has one child, so b and c go straight into the menu and "a" gets no item.
                if (tree.children.size() > 1) {
                    // More than one item on this level - add as sub-menu
                    SubMenu subMenu = menu.addSubMenu(0, n2.id, 0, n2.title);
                    addNodes(subMenu, n2);
                } else {
                    // skip level if we are given only one item
                    addNodes(menu, n2);
                }
            }
        }
    }

    public static class MenuNode {
        public String title;
        public int id;
        public MenuNode parent;
        public Map<String, MenuNode> children = new LinkedHashMap<String, MenuNode>();

        public MenuNode(){

        }

        public String getPath(){
            StringBuilder pathBuilder = new StringBuilder();
            appendPath(pathBuilder);
            return pathBuilder.toString();
        }

        /**
         * Each call creates one node for parts[offset] and recurses for the next part, so a path
         * of n parts creates n new nodes.
         */
        public MenuNode(SparseArray<MenuNode> itemsById, AtomicInteger ai, MenuNode parent, String[] parts, int offset) {
            this.id = ai.getAndIncrement();
            itemsById.put(id, this);
            this.parent = parent;
            this.title = parts[offset];
            if (!parent.children.containsKey(this.title)) {
                parent.children.put(title, this);
            } else {
                MenuNode old = parent.children.get(title);
                children.putAll(old.children);
                parent.children.put(title, this);
            }
            if(offset + 1 < parts.length) {
                new MenuNode(itemsById, ai, this, parts, offset + 1);
            }
        }

        public final void appendPath(StringBuilder pathBuilder) {
            if (parent != null) {
                parent.appendPath(pathBuilder);
                // The dot is added only after some text, so the root, which has no title, leaves
                // no leading dot.
                if (pathBuilder.length() != 0) {
                    pathBuilder.append(".");
                }
            }
            if (!TextUtils2.isNullOrEmpty(title)) {
                pathBuilder.append(title);
            }
        }
    }

    public void addForKey(Menu menu, String formKey) {
        ChannelVisibility channelVisibility = SyncService.INSTANCE.visibilityFacade.channelVisibility;
        Set<String> set = new LinkedHashSet<String>();
        // A flat menu uses all dashboard items and ignores formKey; otherwise only the items for
        // that form key are used.
        if(flatMenu) {
            set.addAll(channelVisibility.getDashboardItems());
        } else {
            set.addAll(channelVisibility.getFormItems(formKey));
        }
        buildTree(menu, set);
    }
}
