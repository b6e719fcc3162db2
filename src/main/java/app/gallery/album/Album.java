/*
 * Holds one gallery album: its id, name, cover file and an ordered list that mixes month headers
 * with files. Loaders fill it either through addItem calls in newest-first order, which insert a
 * header whenever the month changes, or by replacing the whole list through setItems. compareTo
 * sets the order in which albums are listed.
 */
package app.gallery.album;

import android.graphics.Bitmap;

import app.contact.activity.ActionBarActivityBase;
import app.image.loader.ImageLoader;

import com.bumptech.glide.RequestBuilder;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Album implements Serializable, Comparable {

	public File cover;
	public String name;
	public DateItem lastHeader;

	public long id;
	public boolean imageAlbum;

	public long itemCount = 0;

	public List<GalleryItem> items = new ArrayList<>();

	public Album(long id, long bucket, boolean imageAlbum, int count) {
		this.id = id;
		this.imageAlbum = imageAlbum;
		itemCount = count;
	}

	public GalleryItem getItem(int index) {
		return items.get(index);
	}

	@Override
	public int compareTo(Object another) {

		Album alter = ((Album) another);
		long other = alter.id;

		if (id == other)
			return 0;

		// Id 0, the 'all' album, sorts first, then negative ids before positive ones, then albums
		// sort by name ignoring case.
		if (id == 0)
			return -1;
		else if (other == 0)
			return 1;
		if (id < 0 && other > 0)
			return -1;
		if (id > 0 && other < 0)
			return 1;

		return name.toLowerCase().compareTo(alter.name.toLowerCase());
	}

	// returns true when this file became the cover
	public boolean addItem(Date date, File file) {

		boolean setCover = false;

		if (cover == null) {
			cover = file;
			setCover = true;
		}

		DateItem header = new DateItem(date);
		// Only the last header is compared, so files must arrive grouped by month or a month gets
		// a second header.
		if (lastHeader == null || !lastHeader.equals(header)) {
			lastHeader = header;
			items.add(header);
		}

		items.add(new FileItem(file, date));
		return setCover;
	}

	public void loadThumbnails(ActionBarActivityBase activity) {

		int size = AlbumLoader.getThumbSize();
		// E.g. 4 columns with 270 px cells preloads at most 32 items, each at 270x270.
		int max = Math.min(items.size(), size * size * 2);
		int columns = AlbumLoader.getColumnCount();

		for (int i = 0; i < max; i++) {
			GalleryItem item = items.get(i);
			if (item.isHeader())
				continue;

			RequestBuilder<Bitmap> loader = ImageLoader.loadBitmapFromActivity(activity, ((FileItem) item).file);
			loader.preload(columns, columns);
		}
	}

	public synchronized void setItems(List<GalleryItem> _items) {
		items.clear();
		items.addAll(_items);
	}
}
