/*
 * Scans the device media store and stored message files to build image and video albums. They are
 * kept in two id-keyed maps, plus two sorted sets that hold every loaded header and file. reload
 * clears and rebuilds both kinds in turn, loadImages then loadVideos. Each fills an 'all' album
 * with id 0, then one album per media store bucket, then one per message group. After each album
 * notifyAlbumChanged broadcasts a Refresh intent, and receivers pass it to getAlbumFromIntent to
 * fetch that album from the service's loader.
 */
package app.gallery.album;

import static android.provider.MediaStore.Images.Media.DATA;
import static android.provider.MediaStore.Images.Media.DATE_TAKEN;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;

import app.token.Token;
import app.media.SerializableItem;
import app.chat.send.GalleryBatch;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.chat.store.FileMessage;
import app.ui.AndroidUtils;

import com.lorvalix.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

public class AlbumLoader {

	public boolean ready;
	/**
	 * Load phase: 0 before any reload, 1 while reload runs, 2 once it has finished;
	 * notifyAlbumChanged only broadcasts in phase 1.
	 */
	public byte state = 0;

	public GalleryBatch filter;
	public Map<Long, Album> imageAlbums = new LinkedHashMap<>();
	public Map<Long, Album> videoAlbums = new LinkedHashMap<>();
	/**
	 * TreeSet order comes from compareTo, so entries sort newest first, and an entry that compares
	 * equal to one already present, such as a second header with the same date, is not added.
	 */
	public Set<GalleryItem> imageItems = Collections.synchronizedSet(new TreeSet<GalleryItem>());
	public Set<GalleryItem> videoItems = Collections.synchronizedSet(new TreeSet<GalleryItem>());

	/**
	 * Reads the two extras that notifyAlbumChanged puts on its broadcast and returns that album,
	 * or null when there is no loader or no album with that id yet. For any album other than id 0
	 * it also refreshes the id 0 album with a copy of the whole item set, so the 'all' album grows
	 * past the entries it was first built with.
	 */
	public static synchronized Album getAlbumFromIntent(Intent intent) {

		if (SyncService.INSTANCE.albumLoader == null)
			return null;

		Long albumId = intent.getLongExtra("newAlbumId", 0);
		boolean image = intent.getBooleanExtra("isImageAlbum", false);

		Album album = null;
		AlbumLoader loader = SyncService.INSTANCE.albumLoader;

		if (image) {
			album = loader.getImageAlbums().get(albumId);
		} else {
			album = loader.getVideoAlbums().get(albumId);
		}

		if (image) {
			Album all = loader.getImageAlbums().get(0l);
			if (albumId != 0l && all != null) {
				all.setItems(new ArrayList<>(loader.imageItems));
			}
		} else {
			Album all = loader.getVideoAlbums().get(0l);
			if (albumId != 0l && all != null) {
				all.setItems(new ArrayList<>(loader.videoItems));
			}
		}

		return album;
	}

	// The two names are crossed: getThumbSize gives the grids' column count and getColumnCount
	// the size of one cell in pixels, as every grid reads them.
	public static int getThumbSize() {
		// E.g. a 1080 px wide screen with a 135 px button size gives 1080/135/2 = 4, and
		// getColumnCount then gives 1080/4 = 270.
		return SyncService.getResources().getDisplayMetrics().widthPixels / AndroidUtils.getButtonSize() / 2;
	}

	public static int getColumnCount() {
		return SyncService.getResources().getDisplayMetrics().widthPixels / getThumbSize();
	}

	public synchronized void setFilter(GalleryBatch galleryBatch) {
		ready = true;
		filter = galleryBatch;
	}

	public synchronized GalleryBatch getFilter() {
		return filter;
	}

	public synchronized Map<Long, Album> getVideoAlbums() {
		return videoAlbums;
	}

	public synchronized boolean isReady() {
		return ready;
	}

	public synchronized Map<Long, Album> getImageAlbums() {
		return imageAlbums;
	}

	/**
	 * Rebuilds everything while holding this loader's lock; the short wait in notifyAlbumChanged
	 * releases that lock between albums, which is when other threads get through the synchronized
	 * getters. The id map is cleared between the two passes, so image and video album ids are
	 * numbered independently.
	 */
	public synchronized void reload(ContentResolver cr) {

		state = 1;

		SyncService.updateUiThreadFlag();

		Map<String, Long> ids = new HashMap<>();
		imageItems.clear();
		imageAlbums.clear();

		loadImages(cr, ids);

		ids.clear();
		videoItems.clear();
		videoAlbums.clear();

		loadVideos(cr, ids);

		state = 2;
	}

	/**
	 * Builds image albums in three passes: the newest files for the 'all' album, then one album
	 * per media store bucket, then one per message group. Each pass also adds its headers and
	 * files to imageItems.
	 */
	public final void loadImages(ContentResolver cr, Map<String, Long> ids) {

		String[] projection1 = new String[] { DATA, DATE_TAKEN };
		Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection1, null, null, DATE_TAKEN + " DESC");
		if (cursor != null) {

			final int columnData = cursor.getColumnIndex(DATA);
			final int columnTaken = cursor.getColumnIndex(DATE_TAKEN);
			Album currentAlbum = null;
			// The 'all' album always has id 0, so Album.compareTo lists it first; its item count
			// is the full cursor count, though only about 150 entries are kept below.
			final Album cameraRoll = new Album(0, -1, true, cursor.getCount());
			cameraRoll.name = SyncService.getResources().getString(R.string.str_all_photos);

			// The size check runs before each header and file pair is added, and headers only
			// count for new months, so the set ends at 150 or 151 entries, headers included.
			while (cursor.moveToNext() && imageItems.size() < 150) {

				// The first row is the newest, so it becomes the cover; column 0 is DATA because
				// of the projection order.
				if (cursor.isFirst())
					cameraRoll.cover = new File(cursor.getString(0));

				Date date = new Date(cursor.getLong(columnTaken));
				File file = new File(cursor.getString(columnData));

				DateItem header = new DateItem(date);
				imageItems.add(header);
				imageItems.add(new FileItem(file, date));
			}

			// The 'all' album gets a snapshot; later passes keep adding to imageItems, and
			// getAlbumFromIntent copies the grown set in on demand.
			cameraRoll.setItems(new ArrayList<>(imageItems));
			imageAlbums.put(cameraRoll.id, cameraRoll);
			cursor.close();
			notifyAlbumChanged(cameraRoll, cameraRoll.id);

			List<Long> buckets = new ArrayList<>();
			// DISTINCT over the id and name columns yields one row per distinct pair, sorted by
			// bucket name ignoring case.
			String[] projection2 = { "DISTINCT " + MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
			cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection2, null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " COLLATE NOCASE");

			if (cursor != null) {
				final int columnId = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
				while (cursor.moveToNext()) {
					buckets.add(cursor.getLong(columnId));
				}
				cursor.close();
			}

			int i = 0, max = buckets.size();
			// These loops also stop once the service's loader has been cleared, leaving the albums
			// built so far in place.
			for (; i < max && SyncService.INSTANCE.albumLoader != null; i++) {

				Long b = buckets.get(i);
				String[] projection3 = { MediaStore.Images.Media.BUCKET_DISPLAY_NAME, DATA, DATE_TAKEN };
				cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection3, MediaStore.Images.Media.BUCKET_ID + " = ?", new String[] { String.valueOf(b) }, DATE_TAKEN + " DESC");
				if (cursor != null) {

					final int columnAlbum = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
					final int columnFile = cursor.getColumnIndex(DATA);
					final int columnDate = cursor.getColumnIndex(DATE_TAKEN);
					// Within one pass the same bucket always maps to the same id through the ids
					// map.
					long albumId = makeAlbumId(true, b, ids);

					while (cursor.moveToNext() && SyncService.INSTANCE.albumLoader != null) {

						File file = new File(cursor.getString(columnFile));
						// Rows whose file is gone are skipped, so a bucket with no existing file
						// never gets an album, though its id is still announced below.
						if (!file.exists())
							continue;

						Date date = new Date(cursor.getLong(columnDate));
						currentAlbum = imageAlbums.get(albumId);
						if (currentAlbum == null) {
							// Created on the first existing file; its item count is the bucket's
							// full row count, missing files included.
							currentAlbum = new Album(albumId, b, true, cursor.getCount());
							currentAlbum.name = cursor.getString(columnAlbum);
							imageAlbums.put(currentAlbum.id, currentAlbum);
						}

						// Rows arrive newest first, which addItem needs in order to put one header
						// before each month's run of files.
						currentAlbum.addItem(date, file);
						DateItem header = new DateItem(date);

						imageItems.add(header);
						imageItems.add(new FileItem(file, date));
					}

					cursor.close();
					notifyAlbumChanged(cameraRoll, albumId);
				}
			}

			long idCount = 0;
			Album album;
			// The file messages listed under type code 36, grouped per token, feed the image
			// albums; each group becomes one album named by the token's display label.
			Map<Token, List<SerializableItem>> content = SyncService.INSTANCE.messages.getMessagesByType().get((byte) 36);
			for (Iterator<Entry<Token, List<SerializableItem>>> it = content.entrySet().iterator(); it.hasNext() && SyncService.INSTANCE.albumLoader != null;) {

				Entry<Token, List<SerializableItem>> entry = it.next();
				String name = SyncCentral.getDisplayLabel(entry.getKey());
				// Groups without a label are skipped before idCount is advanced, so the bases stay
				// consecutive over the kept groups.
				if (name == null || SyncService.INSTANCE.albumLoader == null)
					continue;

				idCount++;
				// E.g. after two buckets took -1 and -2, the first kept group gets +3.
				long albumId = makeAlbumId(false, idCount, ids);
				// Unlike a bucket album, a group album is stored even when none of its files
				// exist, and its item count is the length of the whole message list.
				album = new Album(albumId, idCount, true, entry.getValue().size());
				album.name = name;

				for (Iterator<SerializableItem> it2 = entry.getValue().iterator(); it2.hasNext() && SyncService.INSTANCE.albumLoader != null;) {
					FileMessage msg = (FileMessage) it2.next();

					File file = msg.file;
					if (file.exists()) {

						Date date = new Date(msg.timestamp);
						album.addItem(date, file);
						DateItem header = new DateItem(date);

						imageItems.add(header);
						imageItems.add(new FileItem(file, date));
					}
				}

				imageAlbums.put(albumId, album);
				notifyAlbumChanged(cameraRoll, albumId);
			}
		}
	}

	/**
	 * Runs the same three passes as loadImages but for videos, filling videoAlbums and videoItems;
	 * its message groups come from type code 35.
	 */
	public final void loadVideos(ContentResolver cr, Map<String, Long> ids) {

		String[] projection1 = { DATA, DATE_TAKEN };
		Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection1, null, null, DATE_TAKEN + " DESC");

		if (cursor != null) {

			final int columnData = cursor.getColumnIndex(DATA);
			final int columnTaken = cursor.getColumnIndex(DATE_TAKEN);
			Album currentAlbum = null;
			final Album cameraRoll = new Album(0, -1, false, cursor.getCount());
			cameraRoll.name = SyncService.getResources().getString(R.string.str_all_videos);

			while (cursor.moveToNext() && videoItems.size() < 150) {

				if (cursor.isFirst())
					cameraRoll.cover = new File(cursor.getString(columnData));

				Date date = new Date(cursor.getLong(columnTaken));
				File file = new File(cursor.getString(columnData));

				DateItem header = new DateItem(date);
				videoItems.add(header);
				videoItems.add(new FileItem(file, date));
			}

			cameraRoll.setItems(new ArrayList<>(videoItems));
			videoAlbums.put(cameraRoll.id, cameraRoll);
			cursor.close();
			notifyAlbumChanged(cameraRoll, cameraRoll.id);

			List<Long> buckets = new ArrayList<>();
			// The image bucket constants name the same bucket columns that the video table has.
			String[] projection2 = { "DISTINCT " + MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
			cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection2, null, null, MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " COLLATE NOCASE");

			if (cursor != null) {
				final int columnId = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
				while (cursor.moveToNext()) {
					buckets.add(cursor.getLong(columnId));
				}
				cursor.close();
			}

			int i = 0, max = buckets.size();
			for (; i < max && SyncService.INSTANCE.albumLoader != null; i++) {

				Long b = buckets.get(i);
				String[] projection3 = { MediaStore.Video.Media.BUCKET_DISPLAY_NAME, DATA, DATE_TAKEN };
				cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection3, MediaStore.Video.Media.BUCKET_ID + " = ?", new String[] { String.valueOf(b) }, DATE_TAKEN + " DESC");

				if (cursor != null) {

					final int columnAlbum = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
					final int columnFile = cursor.getColumnIndex(DATA);
					final int columnDate = cursor.getColumnIndex(DATE_TAKEN);
					long albumId = makeAlbumId(true, b, ids);

					while (cursor.moveToNext() && SyncService.INSTANCE.albumLoader != null) {

						File file = new File(cursor.getString(columnFile));
						if (!file.exists())
							continue;

						Date date = new Date(cursor.getLong(columnDate));
						currentAlbum = videoAlbums.get(albumId);
						if (currentAlbum == null) {
							currentAlbum = new Album(albumId, b, false, cursor.getCount());
							currentAlbum.name = cursor.getString(columnAlbum);
							videoAlbums.put(currentAlbum.id, currentAlbum);
						}

						currentAlbum.addItem(date, file);
						DateItem header = new DateItem(date);

						videoItems.add(header);
						videoItems.add(new FileItem(file, date));
					}

					cursor.close();
					notifyAlbumChanged(cameraRoll, albumId);
				}
			}

			Album album;
			long idCount = 0;
			Map<Token, List<SerializableItem>> groups = SyncService.INSTANCE.messages.getMessagesByType().get((byte) 35);
			for (Iterator<Entry<Token, List<SerializableItem>>> it = groups.entrySet().iterator(); it.hasNext() && SyncService.INSTANCE.albumLoader != null;) {

				Entry<Token, List<SerializableItem>> entry = it.next();
				String name = SyncCentral.getDisplayLabel(entry.getKey());
				if (name == null || SyncService.INSTANCE.albumLoader == null)
					continue;

				idCount++;
				long albumId = makeAlbumId(false, idCount, ids);
				album = new Album(albumId, idCount, false, entry.getValue().size());
				album.name = name;

				for (Iterator<SerializableItem> it2 = entry.getValue().iterator(); it2.hasNext() && SyncService.INSTANCE.albumLoader != null;) {
					FileMessage msg = (FileMessage) it2.next();

					File file = msg.file;
					if (file.exists()) {

						Date date = new Date(msg.timestamp);
						album.addItem(date, file);
						DateItem header = new DateItem(date);

						videoItems.add(header);
						videoItems.add(new FileItem(file, date));
					}
				}

				videoAlbums.put(album.id, album);
				notifyAlbumChanged(cameraRoll, albumId);
			}
		}
	}

	// media store buckets get negative ids, shared groups positive ones
	public final long makeAlbumId(boolean local, long base, Map<String, Long> ids) {
		// The tag prefix keeps bucket 5 apart from group 5. New ids count up from the map's size,
		// so with two entries already mapped the next new local tag gets -3 and the next new group
		// tag +3; an id is never 0, which the 'all' album holds.
		String tag = (local ? "a" : "b") + base;
		Long id = ids.get(tag);

		if (id == null) {
			int sign = local ? -1 : 1;
			id = (long) sign * (ids.size() + 1);
			ids.put(tag, id);
		}

		return id;
	}

	// while loading, announce the album and pause briefly
	public final synchronized void notifyAlbumChanged(Album all, long albumId) {

		synchronized (this) {
			// Calls made after reload has finished (state 2) send nothing.
			if (state != 1)
				return;
		}

		// Receivers get the album id and kind from these extras and pass the intent on to
		// getAlbumFromIntent.
		Intent intent = new Intent("Refresh");
		intent.putExtra("newAlbumId", albumId);
		intent.putExtra("isImageAlbum", all.imageAlbum);

		SyncService.INSTANCE.context.sendBroadcast(intent);
		synchronized (this) {
			try {
				// wait releases this loader's lock for up to 10 ms, so while reload holds it,
				// threads blocked on getImageAlbums, getVideoAlbums or the other synchronized
				// methods can run between albums.
				this.wait(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
