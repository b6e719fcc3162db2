/*
 * Tree node for one category. It is built recursively from a parsed Category, or directly from
 * field values for the root. Each node keeps its children in a CategoryNodeList keyed by category
 * id and serves them to the list adapter through the ItemContainer methods. updateState caches
 * facts about the children: whether any has images or a description, and the cell width for the
 * grid. showNode reruns updateState before each display. toJson writes the subtree back out under
 * the same field names. findNode walks down the tree, while collectAncestors and appendPath walk
 * up through parent links.
 */
package app.category.browser;

import app.library.tree.ExpandableNode;
import app.library.tree.Item;
import app.library.tree.ItemContainer;
import app.menu.Category;
import app.menu.LeafOptions;
import app.serialization.JsonObject;
import app.storage.MediaFileStore;
import app.sync2.SyncService;
import app.ui.AndroidUtils;
import app.util.SortedStringSet;
import app.util.Utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;

import com.lorvalix.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class CategoryNode implements ItemContainer, Item {

    /**
     * Unique per node within the process, taken from idCounter. It drives equals and getItemId, so
     * two nodes with equal content are still different items.
     */
    public final long id;
    public final CategoryNodeList children;
    public String title;
    public String subTitle;
    public String description;
    public String imageName;
    public List<File> files;
    public int spanCount;
    public boolean hasImages;
    public boolean hasDescriptions;
    public boolean halfHeight;
    public int cellWidth;
    /**
     * Set to false in both constructors, so loadFiles picks the full profile file rather than the
     * thumbnail.
     */
    public boolean thumbnail;
    /**
     * The category id. It is asserted non-null and serves as this node's key in its parent's
     * CategoryNodeList.
     */
    public final String key;
    public String shape;
    public String categorySort;
    /**
     * Set when this node is added to a parent node.
     */
    public CategoryNode parent;
    public SortedStringSet font;
    public SortedStringSet settings;
    public LeafOptions extras;

    /**
     * Computed once in pixels when the class loads, as half the minimum gap plus a quarter gap, so
     * SyncService resources must be reachable by then.
     */
    public static final int cellPadding= (int)  ( SyncService.getResources().getDimension(R.dimen.default_min_gap) / 2.0F +
            SyncService.getResources().getDimension(R.dimen.default_quarter_gap));
    public static final int dividerGap= (int)  SyncService.getResources().getDimension(R.dimen.default_divider_gap);

    public static final AtomicLong idCounter = new AtomicLong();

    /**
     * Builds this node and, by recursion, its whole subtree, with each child fully built before it
     * is added.
     */
    public CategoryNode(CategoryBrowser browser,Category category) {

        String image = category.image;
        String title = category.title;
        String subTitle = category.subTitle;
        String desc = category.desc;
        int span = category.span;
        boolean rect = category.rectangle;
        String shape = category.shape;
        String sort = category.categorySort;
        boolean search = category.search;
        LeafOptions leafOptions = null;
        String cid = category.catId;
        SortedStringSet font = category.font;
        SortedStringSet settings = category.settings;
        thumbnail=false;

        this.id = idCounter.getAndIncrement();
        this.children = new CategoryNodeList();

        this.title = title;
        this.subTitle = subTitle;
        this.description = desc;
        this.imageName = null;
        // Yields a one-element list of the image file, or null when the category has no image.
        this.files = loadFiles(image, thumbnail);
        this.spanCount = span;
        this.halfHeight = rect;
        this.shape=shape;
        this.categorySort=sort;
        this.extras=leafOptions;
        this.font = font;
        this.settings = settings;

        Utils.assertNotNull(this.key = cid);


        // addChild silently drops a child whose title or key repeats one already present.
        for (Category cn : category) {
            CategoryNode node = new CategoryNode(browser, cn);
            this.addChild(node);
        }


        // Runs after all children are added, so the image and description flags reflect them.
        updateState(browser);

    }



    /**
     * Scans only direct children: the flags become true if any child has a non-empty description
     * or a non-empty file list.
     */
    public void updateState(CategoryBrowser browser)
    {
        // Scan the children for descriptions and images.
        boolean hasImages = false;
        boolean hasDescriptions = false;
        for (CategoryNode node :  this.children) {
            String desc = node.description;
            if ((desc != null) && !desc.isEmpty()) {
                hasDescriptions=true;
            }
            List<File> files = node.getFiles();
            if ((files != null) && !files.isEmpty()) {
                hasImages=true;
            }
        }

        // Screen width split into spanCount columns, minus a divider gap and a cell padding on
        // each side. For example, a 1080 px screen, 3 columns, a gap of 2 and a padding of 6 give
        // 360 - 4 - 12 = 344. spanCount must not be zero, or the integer division throws.
        this.cellWidth= AndroidUtils.getScreenWidth()/this.spanCount- 2*dividerGap -2* cellPadding;
        browser.canGoBack();
        this.hasImages = hasImages;
        this.hasDescriptions = hasDescriptions;

    }

    /**
     * Target size for decoding card images, used by both preloading and the pager. One or two
     * columns use the button padding, three use four button sizes, and any other count uses one
     * button size.
     */
    public int getSpanWidth()
    {
        switch (spanCount)
        {
            case 1: case 2:
                return AndroidUtils.getButtonPadding();
            case 3:
                return AndroidUtils.getButtonSize()*4;
            default:
                return AndroidUtils.getButtonSize();
        }
    }

    /**
     * Returns a read-only view, or null when the node has no image.
     */
    public List<File> getFiles() {
        return (files == null) ? null : Collections.unmodifiableList(files);
    }

    public CategoryNodeList getChildren() {
        return children;
    }

    public int getCellWidth() {
        return cellWidth;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object o) {
        // The argument must be a non-null CategoryNode, or the cast or field access throws.
        return id == ((CategoryNode) o).id;
    }

    @Override
    public int getCount() {
        return children.size();
    }

    @Override
    public Item getItem(int index) {
        CategoryNodeList children = this.children;
        // Maps a position to a key through the ordered keys list, then to the node, so positions
        // follow insertion and swap order. This is only valid once the node has children.
        return children.nodesByKey.get(children.keys.get(index));
    }

    @Override
    public boolean isSearchable() {
        return false;
    }

    @Override
    public void refresh() {
        // do nothing
    }

    @Override
    public long getItemId() {
        return id;
    }

    public boolean hasDescriptions() {
        return hasDescriptions;
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    @Override
    public boolean isCurrent() {
        return false;
    }

    @Override
    public boolean isExpandable() {
        return false;
    }

    @Override
    public ExpandableNode findExpansion(Item node) {
        return null;
    }

    /**
     * Returns null for no image; otherwise returns a single file from the attachment cache, either
     * the thumbnail or the full profile file.
     */
    public static List<File> loadFiles(String image, boolean thumbnail) {
        MediaFileStore cache = SyncService.INSTANCE.attachmentCache;
        return (image == null) ? null : Collections.singletonList(thumbnail ? cache.tnProfFile(image) : cache.profileFile(image));
    }

    public JsonObject toJson() {
        JsonObject object = new JsonObject();
        object.put("title",     title);
        object.put("subTitle",  subTitle);
        object.put("desc",      description);
        Integer span = spanCount;
        com.google.gson.JsonObject builder = object.json;
        // Span and the boolean fields are written through the underlying Gson object.
        builder.addProperty("span", span);
        Boolean rectangleValue = halfHeight;
        object.json.addProperty("rectangle", rectangleValue);
        object.put("catId",     key);
        object.put("shape",     shape);
        object.put("categorySort", categorySort);
        Boolean thumbnailValue = thumbnail;
        object.json.addProperty("thumbnail", thumbnailValue);
        object.put("font",      font != null ? font.toList() : null);
        object.put("settings",  settings != null ? settings.toList() : null);
        if (extras != null) {
            extras.writeTo(object);
        }
        String image = null;
        // Only the first file's name is saved as the image, and the key is left out when there is
        // none.
        if (files != null && !files.isEmpty()) {
            File file = files.get(0);
            image = file.getName();
        }
        if (image != null) {
            object.put("image", image);
        }
        // The children key appears only when there is at least one child, and each child is
        // serialized recursively.
        if (children.size() > 0) {
            JsonArray childList = new JsonArray();
            for (CategoryNode node : children) {
                JsonObject childObject = node.toJson();
                childList.add(childObject == null ? JsonNull.INSTANCE : childObject.json);
            }
            object.json.add("children", childList);
        }
        return object;
    }

    @Override
    public String toString() {
        return title;
    }

    /**
     * Used for the root. Its children start empty and are added later through addChild, so the
     * updateState call at the end sees no children.
     */
    public CategoryNode(CategoryBrowser browser,String title, String subTitle, String description, String imageName, int spanCount,
                        boolean rect, String shape, String categorySort, LeafOptions extras, String categoryId, SortedStringSet font, SortedStringSet settings) {
        List<File> files = loadFiles(imageName, false);
        List<CategoryNode> children = new ArrayList<>();

        this.id = idCounter.getAndIncrement();
        this.children = new CategoryNodeList();

        Utils.assertNotNull(this.key = categoryId);
        this.title = title;
        this.subTitle = subTitle;
        this.description = description;
        this.imageName = null;
        this.files = files;
        this.spanCount = spanCount;
        this.halfHeight = rect;
        this.shape=shape;
        this.categorySort=categorySort;
        this.extras=extras;
        this.font=font;
        this.settings=settings;
        thumbnail=false;

        for (CategoryNode node : children) {
            this.children.addNode(node);
        }

        updateState(browser);
    }

    /**
     * Depth-first pre-order search. It returns the first node whose key equals cid, checking this
     * node first, or null when none match.
     */
    public CategoryNode findNode(String cid) {
        if( Utils.equalsSafe(key, cid) )
            return this;

        for( CategoryNode node:children )
        {
            CategoryNode found = node.findNode(cid);
            if( found!=null )
                return found;
        }

        return null;
    }

    /**
     * Appends the nearest parent first, up to the root. This node itself is not included.
     */
    public void collectAncestors(List<CategoryNode> nodeList)
    {
        if( parent!=null ) {
            nodeList.add(parent);
            parent.collectAncestors(nodeList);
        }
    }

    // Builds the "parent > child" path of titles below the root.
    public final void appendPath(StringBuilder builder)
    {
        // The root adds nothing. For root > A > B, A appends "A" and B appends " > B", giving "A >
        // B". A separator is also added if the builder was not empty to begin with.
        if( parent!=null ) {
            parent.appendPath(builder);
            if (builder.length() > 0) {
                builder.append(" > ");
            }
            builder.append(title);
        }
    }

    /**
     * Rejects the child when an existing child has the same title or the same key, returning false
     * and leaving its parent unset. The parent is set only on success.
     */
    public boolean addChild(CategoryNode node)
    {
        String title = node.title;

        boolean found = false;
        for( CategoryNode n: children )
        {
            if( (n!=null) && Utils.equalsSafe(n.title,title) ) {
                found = true;
                break;
            }
        }

        if( found )
            return false;

        Map<String, CategoryNode> nodesByKey = children.nodesByKey;
        if( (nodesByKey == null ? null : nodesByKey.get(node.key))!= null )
            return false;

        children.addNode(node);
        node.parent=this;
        return true;
    }
}
