/*
 * Preloads thumbnails for rows near the visible area. PreloadScrollListener decides which
 * positions to request, and this class skips header rows and starts a bitmap preload for each
 * media row's file.
 */
package app.browser.media.section.grid;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;

import app.browser.media.section.ListEntry;
import app.browser.media.section.MediaRow;
import app.browser.media.section.MediaSectionStore;
import app.chat.store.FileMessage;
import app.dialog.PreloadScrollListener;
import app.gallery.album.AlbumLoader;
import app.image.loader.ImageLoader;

import com.bumptech.glide.RequestBuilder;

import java.util.List;

public class ThumbnailLoader extends PreloadScrollListener {
	
	public int thumbSize = AlbumLoader.getColumnCount();
	
	public ThumbnailLoader(RecyclerView recyclerView, int limit) {
		// The base class receives 2 * limit * limit as its count; for example, a limit of 3 gives
		// 18.
		super(recyclerView, 2 * limit * limit);
	}
	
	@Override
	public void preloadItem(int position) {
		List<ListEntry> rows = MediaSectionStore.getInstance().rows;
		ListEntry entry = rows.get(position);
		if (!entry.isHeader()) {
			RequestBuilder<Bitmap> request = ImageLoader.loadBitmap(recyclerView.getContext(), ((FileMessage) ((MediaRow) entry).item).file);
			// Sized with the same column-count value that GridAdapter passes to override.
			request.preload(thumbSize, thumbSize);
		}
	}
	
}
