/*
 * Preloads catalog images while the grid scrolls. For each position, if the first file exists on
 * disk it is preloaded at the level's item height; otherwise the adapter queues a download and
 * records the position so clearDownload can redraw the row.
 */
package app.cart.view;

import android.support.v7.widget.RecyclerView;

import app.dialog.PreloadScrollListener;

import java.io.File;
import java.util.List;

public class FileOpenHandler extends PreloadScrollListener.BitmapPreloadScrollListener {
    public CatalogAdapter adapter;

    public FileOpenHandler(RecyclerView recyclerView, CatalogAdapter adapter) {
        // The preload argument is twice the level's column count, for example 4 for a two-column
        // level.
        super(recyclerView, 2 * adapter.category.layoutMode);
        this.adapter = adapter;
    }

    @Override public void preloadItem(int position) {
        CatalogItem item = (CatalogItem) adapter.getSelectableItem(position);
        List<File> files = item.getFiles();

        if (files.size() > 0) {
            int imageHeight = adapter.category.getItemHeight();
            File outputFile = files.get(0);

            if (outputFile.exists()) {
                preloadBitmap(adapter.host.browser, outputFile, imageHeight);
            }
            else {
                boolean isPinned = item.pinned;
                // Queue a background download if the image is not on disk yet
                adapter.queueDownload(outputFile, position);
            }
        }
    }
}
