/*
 * Grid adapter that lists the children of one CategoryNode as cards. Each card can show an image
 * pager, a description, a footer with the child count and a popup menu. Long-pressing a card that
 * has children pushes it onto the browser's stack and shows it; long-pressing a leaf hands it to
 * the browser's onNodeSelected. Images missing from disk are queued for download through openFile,
 * which both the preview scroll listener and the image pager call.
 */
package app.category.browser;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.ui.util.ActivityLauncher;
import app.browser.viewholder.SelectableAdapter;
import app.browser.viewholder.SelectableViewHolder;
import app.dialog.PreloadScrollListener;
import app.library.tree.ItemContainer;
import app.menu.AspectRatio;
import app.sync.task2.PhotoDownloadTask;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.AndroidUtils;
import app.util.TextUtils2;

import com.lorvalix.R;
import com.lorvalix.view.selector.category.CategorySelector;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CategoryListAdapter extends SelectableAdapter implements SelectableAdapter.SelectionListener
{
    public final CategoryBrowser host;
    public final CategoryNode node;

    public CategoryListAdapter(CategoryBrowser host, CategoryNode node)
    {
        super(host.activity, R.layout.base_list_view, null);
        this.host = host;
        this.node = node;
        // The node itself is the item container behind the list, so the cards are its children.
        setDataSource((ItemContainer) node);
    }

    @Override
    public void handleIntent(Intent intent) {
        // not relevant for this adapter
    }

    @Override
    public void onItemLongClick(SelectableViewHolder holder, int position, boolean isCurrentPendingItem)
    {
        CategoryNode node = (CategoryNode) getSelectableItem(position);
        // A card with children is a branch. It is pushed before showNode so that currentNode() and
        // the title reflect it.
        if( node.children.size()!=0 )
        {
            host.stack.nodes.push(node);
            host.showNode(node);
        } else {
            host.onNodeSelected(node, position);
        }
    }

    @Override
    public void onItemClick(SelectableViewHolder holder, int position, boolean isCurrentPendingItem) {

    }

    // Queues a download of a category image that is not on disk yet.
    public void openFile(File file) {
        // Assumes the host activity is a CategorySelector; any other host throws
        // ClassCastException.
        Token token = ((CategorySelector) host.activity).categoryFacetId;
        PhotoDownloadTask task = new PhotoDownloadTask(token, file, false);
        SyncService.INSTANCE.downloadQueue.enqueue(task);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        CategoryViewHolder categoryHolder = (CategoryViewHolder) holder;
        int itemGap = CategoryNode.dividerGap;
        int cellGap  = CategoryNode.cellPadding;
        int cellsPerRow = node.spanCount;

        // Determine the item margins.
        boolean firstOnRow = (position % cellsPerRow) == 0;
        boolean firstRow = position < cellsPerRow;

        // Only inner edges get a gap, so the grid has no outer gap. With 3 columns, position 0
        // gets no margins, position 2 gets only a left gap and position 4 gets both a left and a
        // top gap.
        ViewGroup.MarginLayoutParams params = (GridLayoutManager.LayoutParams) categoryHolder.itemView.getLayoutParams();
        params.setMargins(
                firstOnRow ? 0 : itemGap,
                firstRow ? 0 : itemGap,
                0,
                0);
        categoryHolder.itemView.setLayoutParams(params);
        // Every card gets the same inner padding on all four sides.
        categoryHolder.container.setPadding(cellGap, cellGap, cellGap, cellGap);

        CategoryNode categoryNode = (CategoryNode) getSelectableItem(position);

        boolean active=true;
        // The image and description flags come from the parent node. All cards in one grid
        // therefore share a layout, and a card with no image of its own still gets the image area.
        boolean hasImages =node.hasImages;
        categoryHolder.pagerContainer.setVisibility(categoryHolder.visibilityOf(hasImages));
        boolean hasDescriptions = node.hasDescriptions();
        categoryHolder.descView.setVisibility(categoryHolder.visibilityOf(hasDescriptions));
        categoryHolder.footerView.setVisibility(categoryHolder.visibilityOf(active));
        int[] menuIds = new int[0];
        if (host.menuItems != null) {
            List<Integer> mapItems = new ArrayList<>();
            for (int menuItem : host.menuItems) {
                mapItems.add(menuItem);
            }
            // Move entries depend on position. With 4 cards, position 0 gets only move down,
            // position 3 only move up, and positions 1 and 2 get both. With a single card,
            // position 0 gets move down.
            if (position == 0) {
                mapItems.add(R.string.str_move_down);
            } else if (position <= 0 || position >= getItemCount() - 1) {
                mapItems.add(R.string.str_move_up);
            } else {
                mapItems.add(R.string.str_move_up);
                mapItems.add(R.string.str_move_down);
            }
            menuIds = new int[mapItems.size()];
            for (int i = 0; i < mapItems.size(); i++) {
                menuIds[i] = mapItems.get(i);
            }
        }
        categoryHolder.menuItems = menuIds;
        // With no entries the menu icon is taken out of the layout.
        if (categoryHolder.menuItems.length == 0) {
            categoryHolder.menuIcon.setVisibility(View.GONE);
        }
        categoryHolder.titleView.setText(categoryNode.title);
        // The title spans the node's computed cell width and is one button size tall.
        categoryHolder.titleView.setLayoutParams(new LinearLayout.LayoutParams(node.getCellWidth(), AndroidUtils.getButtonSize()));
        if (node.hasDescriptions()) {
            categoryHolder.descView.setText(categoryNode.getDescription());
        }
        host.isSelectable();
        int children = categoryNode.children.size();
        // The hint uses arg_node only for exactly one child; 0 or 2 and more use arg_nodes.
        categoryHolder.footerView.setHint(children== 1 ? AndroidUtils.formatStringWithNumber(R.string.arg_node,children) : AndroidUtils.formatStringWithNumber(R.string.arg_nodes, children));
        if (node.hasImages) {
            int cellWidth = node.getCellWidth();
            String shape = node.shape;
            int imageHeight;
            // With no shape, the image is square, or half as tall when halfHeight is set: a cell
            // width of 300 gives 300 or 150. With a shape, the height is the width times that
            // shape's aspect ratio.
            if (TextUtils2.isNullOrEmpty(shape)) {
                imageHeight = node.halfHeight ? cellWidth / 2 : cellWidth;
            } else {
                imageHeight = (int) (((float) cellWidth) * AspectRatio.fromLabel(shape).aspectRatio());
            }
            categoryHolder.pagerContainer.setLayoutParams(new LinearLayout.LayoutParams(cellWidth, imageHeight));
            List<File> imageFiles = categoryNode.getFiles();
            // Old dots are cleared on every bind because holders are reused for other positions.
            categoryHolder.pageIndicator.removeAllViews();
            if (imageFiles == null) {
                categoryHolder.imagePager.setAdapter(null);
            } else {
                int imagesCount = imageFiles.size();
                if (imagesCount > 0) {
                    categoryHolder.imagePager.setAdapter(categoryHolder.new ImagePagerAdapter(categoryNode, imageFiles));
                    // Dots appear only for two or more images, one per image. The first is
                    // disabled to mark the page shown, which matches how the page listener marks
                    // the selected page.
                    if (imagesCount > 1) {
                        int size = categoryHolder.itemView.getResources().getDimensionPixelSize(R.dimen.default_half_gap);
                        for (int index = 0; index < imagesCount; index++) {
                            ActivityLauncher.addBulletCircle(size, categoryHolder.pageIndicator).setEnabled(true);
                        }
                        categoryHolder.pageIndicator.getChildAt(0).setEnabled(false);
                    }
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CategoryViewHolder(parent, this);
    }

    @Override
    public PreloadScrollListener createScrollListener(RecyclerView list)
    {
        // Preloading is only set up when this grid shows images.
        return node.hasImages ? new CategoryPreviewHandler(list, this) : null;
    }

    @Override
    public RecyclerView.LayoutManager createLayoutManager()
    {
        final int columns = node.spanCount;
        // The 1 is vertical orientation, with no reversed layout, and the column count comes from
        // the node's span.
        return new GridLayoutManager(host.activity, columns, 1 ,false);
    }

    @Override
    public void disableAnimations(RecyclerView list) {
        // Shortens add and remove animations to 10 ms.
        list.getItemAnimator().setAddDuration(10L);
        list.getItemAnimator().setRemoveDuration(10L);
    }
}
