/*
 * Preloads grid thumbnails through Glide for a given position. Header items are skipped because
 * they have no image. File items are preloaded at the same square size that MediaGridAdapter
 * requests, so the later bind asks for the same dimensions.
 */
package app.selector.media.adapter;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;

import app.image.loader.ImageLoader;
import app.dialog.PreloadScrollListener;
import app.gallery.album.Album;
import app.gallery.album.AlbumLoader;
import app.gallery.album.FileItem;
import app.gallery.album.GalleryItem;

import com.bumptech.glide.RequestBuilder;

public class MediaPreloader extends PreloadScrollListener
{
	public Album data;
	public int size;

	public MediaPreloader(RecyclerView view, int screenSize, Album albumData)
	{
		// The preload amount is the square of screenSize, doubled; for example, 4 gives 4 * 4 * 2
		// = 32.
		super(view,  screenSize * screenSize *2 /*preload amount*/);
		data = albumData;
		size = AlbumLoader.getColumnCount();
	}

	@Override
	public void preloadItem(int position)
	{
		GalleryItem item = data.items.get(position);

		if( !item.isHeader() ) //section headers have no image
		{
			RequestBuilder<Bitmap> request = ImageLoader.loadBitmap( recyclerView.getContext(), ((FileItem) item).file);
			request.preload(size,size);
		}
	}
}
