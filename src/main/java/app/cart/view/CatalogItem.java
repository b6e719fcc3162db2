/*
 * Models one node of a catalog tree for display, built either from a Category tree or from
 * explicit values, with its children held in a CatalogItemSet keyed by key. Each constructor draws
 * a fresh id from a shared counter and ends with refresh2, which runs updateLayout. updateLayout
 * summarizes the children into the has* flags and computes cellSize from the screen width, using
 * layoutMode as the number of columns. Tree-interface queries answer fixed values: nothing is
 * expandable, searchable, current or a header.
 */
package app.cart.view;

import app.sort.dialog.SortOrder;
import app.library.tree.ExpandableNode;
import app.library.tree.Item;
import app.library.tree.ItemContainer;
import app.menu.Category;
import app.menu.LeafOptions;
import app.sync2.SyncService;
import app.poll.vote.PollStateView;
import app.storage.MediaFileStore;
import app.ui.AndroidUtils;
import app.util.ArrayUtils;
import app.util.SortedStringSet;
import app.util.TextUtils2;
import app.util.Utils;

import com.lorvalix.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class CatalogItem implements ItemContainer, Item
{
  public static final int DIVIDER_GAP = (int) SyncService.getResources().getDimension(R.dimen.default_divider_gap);

  /**
   * Half of the minimum gap plus a quarter gap, truncated to an int after the sum.
   */
  public static final int MIN_GAP = (int)(SyncService.getResources().getDimension(R.dimen.default_quarter_gap) +
                                             SyncService.getResources().getDimension(R.dimen.default_min_gap)/2);

  /**
   * Shared by all constructors, so every item gets a distinct itemId; equals compares only this
   * id.
   */
  public static final AtomicLong ID_SEQUENCE = new AtomicLong();

  public final int depth;

  public final String key;
  public final long itemId;
  public CatalogItem parent;

  public String name;

  public Boolean checked;

  public String label;
  public String caption;

  public List<File> files;

  public String imageUrl;

  public int layoutMode;

  public boolean locked;
  public String thumbnail;

  public String hint;

  public LeafOptions defaultSort;

  public Long timestamp;

  @Deprecated
  public boolean forceSearch;

  public boolean hasChildren;
  public boolean hasValue;
  public boolean hasLabel;
  public boolean hasFiles;
  public boolean hasText;
  public boolean hasNote;

  public int cellSize;

  public boolean expanded = false;
  public boolean selected = false;

  public List<ProductPrice> nodes = new ArrayList<>();

  /**
   * Filled by addChild and the constructors; refresh2 lays out from this set.
   */
  public final CatalogItemSet childList = new CatalogItemSet();
  /**
   * updateLayout reads this set instead of childList when called with dummy true.
   */
  public final CatalogItemSet altChildList = new CatalogItemSet();

  public boolean pinned;

  public SortedStringSet startRange;
  public SortedStringSet endRange;

  public PollStateView viewState;

  public CatalogItem(CatalogPresenter presenter, Category node)
  {
    this.itemId = ID_SEQUENCE.getAndIncrement();
    this.pinned = false;

    name = node.title;
    label = node.subTitle;
    caption = node.desc;
    checked = null;

    // pinned was just set to false, so the full profile file is resolved rather than the
    // thumbnail.
    files = resolveFiles(node.image, pinned);

    layoutMode = node.span;
    locked = node.rectangle;
    thumbnail = node.shape;
    imageUrl = node.categorySort;
    depth = 0;

    startRange = node.font;
    endRange = node.settings;
    forceSearch = node.search;
    key = node.catId;

    Utils.assertNotNull((Object) key);

    // Child categories become CatalogItems recursively; a child whose key is already present is
    // dropped by addChild.
    for (Category category : node)
    {
      addChild(new CatalogItem(presenter, category));
    }

    // Runs after the children are added so that the layout flags reflect them.
    refresh2();
  }

  public CatalogItem(String name, String label, String caption, Boolean checked, List<File> files, List<CatalogItem> children,
                      int layoutMode, boolean locked, String thumbnail, String imageUrl, boolean hasChildren,
                      String key, List<ProductPrice> fieldValues, String hint, LeafOptions defaultSort, long timestamp, int depth,
                      SortedStringSet startRange, SortedStringSet endRange)
  {
    this.itemId = ID_SEQUENCE.getAndIncrement();

    Utils.assertNotNull((Object) key);

    this.name = name;
    this.label = label;
    this.caption = caption;
    this.checked = checked;
    this.files = files;
    this.layoutMode = layoutMode;
    this.locked = locked;
    this.thumbnail = thumbnail;
    this.imageUrl = imageUrl;
    this.key = key;
    this.pinned = false;
    this.nodes = fieldValues;
    this.hint = hint;
    this.defaultSort = defaultSort;
    this.timestamp = timestamp;
    this.depth = depth;
    this.startRange = startRange;
    this.endRange = endRange;
    // The hasChildren argument is stored in forceSearch, which makes isSearch true.
    this.forceSearch = hasChildren;

    if (children != null)
    {
      for (CatalogItem catalogItem : children)
      {
        // Children go straight into childList, bypassing addChild, so their parent stays unset and
        // a repeated key replaces the earlier child.
        childList.addItem(catalogItem);
      }
    }

    refresh2();
  }

  public CatalogItem(String name, String label, String caption, String file, int layoutMode, boolean locked,
                     String thumbnail, String imageUrl, boolean hasChildren, String key, String hint, LeafOptions
                       defaultSort, long timestamp, SortedStringSet startRange, SortedStringSet endRange)
  {
    this.itemId = ID_SEQUENCE.getAndIncrement();

    Utils.assertNotNull((Object) key);

    this.name = name;
    this.label = label;
    this.caption = caption;
    this.files = resolveFiles(file, false);
    this.layoutMode = layoutMode;
    this.locked = locked;
    this.thumbnail = thumbnail;
    this.imageUrl = imageUrl;
    this.key = key;
    this.pinned = false;
    this.checked = null;
    this.hint = hint;
    this.defaultSort = defaultSort;
    this.timestamp = timestamp;
    this.depth = 0;
    this.startRange = startRange;
    this.endRange = endRange;
    this.forceSearch = hasChildren;

    refresh2();
  }

  /**
   * Each has* flag becomes true when at least one child in the chosen set qualifies; with no
   * children, all flags end up false. hasChildren also depends on this item's own nodes list.
   */
  public void updateLayout(boolean dummy, int span)
  {
    boolean hasChildren = false;
    boolean hasValue = false;
    boolean hasFiles = false;
    boolean hasText = false;
    boolean hasLabel = false;
    boolean hasNote = false;

    for (CatalogItem item : (dummy ? altChildList : childList))
    {
      if ((item.caption != null) && !item.caption.isEmpty())
      {
        hasText = true;
      }

      if (item.checked != null)
      {
        hasValue = true;
      }

      if (!nodes.isEmpty() || (item.checked != null))
      {
        hasChildren = true;
      }

      if (!TextUtils2.isNullOrEmpty(item.label))
      {
        hasLabel = true;
      }

      if (!TextUtils2.isNullOrEmpty(item.hint))
      {
        hasNote = true;
      }

      List<File> files = item.getFiles();

      if (!files.isEmpty())
      {
        if (files.size() > 0)
        {
          hasFiles = true;
        }
      }
    }

    // span must be nonzero. For example, a 1080 px wide screen split into 3 columns, with gaps of
    // 4 and 6, gives 360 - 8 - 12 = 340.
    this.cellSize = (AndroidUtils.getScreenWidth()/span - DIVIDER_GAP*2 - MIN_GAP*2);
    this.hasChildren = hasChildren;
    this.hasFiles = hasFiles;
    this.hasText = hasText;
    this.hasValue = hasValue;
    this.hasLabel = hasLabel;
    this.hasNote = hasNote;
  }

  public boolean isSelected()
  {
    return selected;
  }

  public void setChecked(boolean checked)
  {
    this.checked = checked;
  }

  public void addChildren(List<CatalogItem> children)
  {
    if (children != null)
    {
      for (CatalogItem item : children)
      {
        addChild(item);
      }
    }
  }

  public boolean addChild(CatalogItem node)
  {
    // entries stays null until the first add, which counts here as finding no match.
    Map<String,CatalogItem> entries = childList.entries;

    // A child is added only if its key is new; a duplicate returns false and leaves the node's
    // parent untouched.
    if (((entries == null) ? null : entries.get(node.key)) == null)
    {
      childList.addItem(node);

      node.parent = this;

      return true;
    }

    return false;
  }

  public ProductPrice firstChild()
  {
    return (nodes.isEmpty() ? null : nodes.get(0));
  }

  public boolean isExpanded()
  {
    return expanded;
  }

  public int getItemHeight()
  {
    // Modes 1 and 2 use the button padding, mode 3 uses four button sizes, and any other mode uses
    // one button size.
    switch (layoutMode)
    {
      default:
        return AndroidUtils.getButtonSize();
      case 1:
      case 2:
        return AndroidUtils.getButtonPadding();
      case 3:
        return AndroidUtils.getButtonSize()*4;
    }
  }

  @Override
  public ExpandableNode findExpansion(Item item)
  {
    return null;
  }

  public List<File> getFiles()
  {
    // Returns a new empty list when files is null, and otherwise a read-only view of the list.
    return (files == null) ? new ArrayList<>() : Collections.unmodifiableList(files);
  }

  @Override
  public boolean isExpandable()
  {
    return false;
  }

  public boolean isSearch()
  {
    // forceSearch alone suffices; otherwise endRange must be present and contain "Search".
    return (forceSearch || (endRange != null) &&
      ArrayUtils.containsSortedElement(endRange.items, "Search", true));
  }

  @Override
  public String toString()
  {
    return name;
  }

  @Override
  public void refresh()
  {
    // ignored
  }

  @Override
  public boolean equals(Object obj)
  {
    return (itemId == ((CatalogItem)obj).itemId);
  }

  @Override
  public boolean isHeader()
  {
    return false;
  }

  @Override
  public int getCount()
  {
    return childList.size();
  }

  @Override
  public Item getItem(int index)
  {
    return childList.get(index);
  }

  @Override
  public long getItemId()
  {
    return itemId;
  }

  @Override
  public boolean isCurrent()
  {
    return false;
  }

  @Override
  public boolean isSearchable()
  {
    return false;
  }

  public LeafOptions getDefaultSort()
  {
    // Creates a default with natural sort order once and keeps it, so later calls return the same
    // object.
    if (defaultSort == null)
    {
      defaultSort = new LeafOptions(1, "", SortOrder.NATURAL.toString(),
        "", null, false, false);
    }
    return defaultSort;
  }

  public int getCellSize()
  {
    return cellSize;
  }

  public final void refresh2()
  {
    // The item's own layoutMode serves as the column span.
    updateLayout(false, layoutMode);
  }

  public boolean hasFileItems()
  {
    return hasFiles;
  }

  public static List<File> resolveFiles(String filename, boolean isThumb)
  {
    MediaFileStore mediaFiles = SyncService.INSTANCE.attachmentCache;

    // The attachment cache is read before the null check; a null name yields null, otherwise a
    // one-element immutable list.
    return (filename == null) ? null : Collections.singletonList(isThumb ? mediaFiles.tnProfFile(filename) :
      mediaFiles.profileFile(filename));
  }
}
