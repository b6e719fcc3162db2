/*
 * Scroll listener that preloads the first image of upcoming cards. It decodes files already on
 * disk and queues downloads for the rest.
 */
package app.category.browser;

import android.support.v7.widget.RecyclerView;

import app.dialog.PreloadScrollListener;

import java.io.File;
import java.util.List;

public class CategoryPreviewHandler extends PreloadScrollListener.BitmapPreloadScrollListener {

    public CategoryListAdapter adapter2;

    public CategoryPreviewHandler(RecyclerView list, CategoryListAdapter adapter) {
        super(list, adapter.node.spanCount * 2);
        adapter2 = adapter;
    }

    @Override
    public void preloadItem(int position) {
        CategoryNode node = (CategoryNode) adapter2.getSelectableItem(position);
        List<File> list = node.getFiles();
        if ((list != null) && (list.size() > 0)) {
            // Decodes at the node's span width, the same size the pager requests, so preloaded
            // bitmaps match what the cards show.
            int s = adapter2.node.getSpanWidth();
            File file = list.get(0);
            if (file.exists()) {
                preloadBitmap(adapter2.host.activity, file, s);
            } else {
                boolean thumbnail = node.thumbnail;
                // A missing file is handed to the adapter to queue its download.
                adapter2.openFile(file);
            }
        }
    }
}
