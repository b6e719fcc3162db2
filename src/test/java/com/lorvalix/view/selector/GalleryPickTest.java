/*
 * Tests the media gallery, grid and collector against MediaProvider, a media store registered
 * under MediaStore.AUTHORITY that serves the two JPEGs written in @Before as one album. The first
 * test goes from the gallery to the grid to the collector and checks the gallery's result. The
 * second rotates, crops and deletes in the collector, then checks the paths left in the shared
 * album loader's filter. The static photos array is how the provider, which Robolectric creates,
 * finds the files.
 */
package com.lorvalix.view.selector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import app.android.AndroidPlatform;
import app.gallery.album.AlbumLoader;
import app.gallery.album.FileSelection;
import app.selector.media.gallery.GalleryAlbumFragment;
import app.sync.model.TableBridge;
import app.sync2.SyncService;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.filter.imgcrop.FilterImageCrop;
import com.lorvalix.view.selector.media.collector.SelectorMediaCollector;
import com.lorvalix.view.selector.media.gallery.SelectorMediaGallery;
import com.lorvalix.view.selector.media.grid.SelectorMediaGrid;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import server.ServerHarness;

@RunWith(RobolectricTestRunner.class)
public class GalleryPickTest {

    static File[] photos = new File[0];

    /** The media store: one camera album holding the photos; no videos. */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // As SQLite names them: "DISTINCT bucket_id" comes back as bucket_id.
            String[] names = new String[columns.length];
            for (int c = 0; c < columns.length; c++) {
                names[c] = columns[c].replace("DISTINCT ", "");
            }
            MatrixCursor rows = new MatrixCursor(names);
            // Only the images table has rows; any other URI, such as videos, gets an empty cursor
            // with the requested columns.
            if (!uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                return rows;
            }
            Set<String> distinct = new LinkedHashSet<>();
            for (File photo : photos) {
                Object[] row = new Object[columns.length];
                for (int c = 0; c < columns.length; c++) {
                    String column = names[c];
                    // DATA gives the path, DATE_TAKEN the file time, BUCKET_ID 7 for every photo;
                    // any other column gets "Camera", so both photos fall in one album.
                    row[c] = column.equals(MediaStore.Images.Media.DATA) ? photo.getPath()
                            : column.equals(MediaStore.Images.Media.DATE_TAKEN) ? photo.lastModified()
                            : column.equals(MediaStore.Images.Media.BUCKET_ID) ? 7L : "Camera";
                }
                // For a DISTINCT query, only the first row for each first-column value is kept:
                // "DISTINCT bucket_id" over the two photos yields one row, since both are 7.
                if (!columns[0].startsWith("DISTINCT ") || distinct.add(String.valueOf(row[0]))) {
                    rows.addRow(row);
                }
            }
            return rows;
        }
        /**
         * Writes are ignored; the tests only read.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Before
    public void photosOnThePhone() throws Exception {
        ActivityLauncher.clearCaches();
        Context context = RuntimeEnvironment.getApplication();
        // The platform and SyncService are set up only while their static state is unset.
        if (ActivityLauncher.platform == null) {
            TableBridge.install(new AndroidPlatform(context));
        }
        if (SyncService.INSTANCE.context == null) {
            SyncService.init(context);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Two 16x16 JPEGs in the cache directory.
        photos = new File[]{new File(context.getCacheDir(), "IMG_1.jpg"), new File(context.getCacheDir(), "IMG_2.jpg")};
        for (File photo : photos) {
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // The first is the newer: the grid lists it first.
        photos[0].setLastModified(1700000060000L);
        photos[1].setLastModified(1700000000000L);
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
    }

    @Test
    public void aTappedPhotoGoesThroughTheCollectorBackToTheChat() throws Exception {
        ActivityController<SelectorMediaGallery> gallery = Robolectric.buildActivity(SelectorMediaGallery.class,
                new Intent().putExtra("RequestCode", 1005)).setup();
        // Polls the shared album loader until its state field is 2, then idles so the loaded
        // albums reach the screen.
        ServerHarness.await(() -> SyncService.INSTANCE.albumLoader.state == 2);
        ShadowLooper.idleMainLooper();
        // The album grid has as many columns as the photo grid, not one per few pixels.
        RecyclerView albums = ((GalleryAlbumFragment) gallery.get().mediaController.fragments.get(0)).recyclerView;
        // The album grid's span count must equal AlbumLoader.getThumbSize().
        assertEquals(AlbumLoader.getThumbSize(), ((GridLayoutManager) albums.getLayoutManager()).getSpanCount());

        // Opens the image album with id 0.
        SelectorMediaGrid grid = Robolectric.buildActivity(SelectorMediaGrid.class, new Intent().putExtra("RequestCode", 1005)
                .putExtra("albumId", 0L).putExtra("isImageAlbum", true)).setup().get();
        // The grid is given a size so the rows get view holders before a row is tapped.
        grid.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), 0);
        grid.recyclerView.layout(0, 0, 360, 2000);
        // Taps the row at adapter position 1; the result below must hold photos[0], the newer
        // photo.
        grid.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.clickShade).performClick();
        Intent collectorIntent = shadowOf(grid).getNextStartedActivity();
        assertEquals(SelectorMediaCollector.class.getName(), collectorIntent.getComponent().getClassName());

        SelectorMediaCollector collector = Robolectric.buildActivity(SelectorMediaCollector.class, collectorIntent).setup().get();
        collector.findViewById(R.id.magicDoneBtn).performClick();
        ShadowLooper.idleMainLooper();
        // The gallery is paused and resumed, as coming back to it would, before its result is
        // read.
        gallery.pause().resume();

        Intent result = shadowOf(gallery.get()).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(gallery.get()).getResultCode());
        assertArrayEquals(new String[]{photos[0].getAbsolutePath()}, result.getStringArrayExtra("DocGallery.FileList"));
    }

    @Test
    public void theCollectorRotatesCropsAndDeletesBeforeHandingTheBatchOver() throws Exception {
        // The storage folders, as registration makes them once storage is granted.
        SyncService.INSTANCE.attachmentCache.initDirectories();
        FileSelection picked = new FileSelection(true);
        picked.files.add(photos[0]);
        picked.files.add(photos[1]);
        SelectorMediaCollector collector = Robolectric.buildActivity(SelectorMediaCollector.class,
                new Intent().putExtra("RequestCode", 1005).putExtra("Selection", picked)).setup().get();
        // The collector's shown list, whose replacements record the edited copies that stand in
        // for the originals.
        FileSelection shown = collector.pagerAdapter.mediaList;

        collector.findViewById(R.id.magicRotateBtn).performClick();
        // The rotated copy stands in for the first photo, and the crop's output for that.
        ServerHarness.await(() -> !shown.replacements.isEmpty());
        File rotated = shown.getFile(0);
        assertTrue(rotated.exists() && !rotated.equals(photos[0]));

        collector.findViewById(R.id.magicCropBtn).performClick();
        // A one-slot array lets the lambda keep the intent, because reading the next started
        // activity takes it from the queue.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        ServerHarness.await(() -> (started[0] = shadowOf(collector).getNextStartedActivityForResult()) != null);
        ShadowActivity.IntentForResult crop = started[0];
        // The crop screen is started for result with request code 6709.
        assertEquals(6709, crop.requestCode);
        FilterImageCrop cropper = Robolectric.buildActivity(FilterImageCrop.class, crop.intent).setup().get();
        cropper.done();
        // The cropper's result is handed back to the collector, which swaps the crop output in for
        // the rotated copy.
        shadowOf(collector).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        File cropped = shown.getFile(0);
        assertTrue(cropped.exists() && !cropped.equals(rotated));

        ((ViewPager) collector.findViewById(R.id.pager)).setCurrentItem(1);
        // Deletes the second photo, which is shown on page 1 of the pager.
        collector.findViewById(R.id.magicDeleteBtn).performClick();
        collector.findViewById(R.id.magicDoneBtn).performClick();
        // Done leaves only the cropped file in the album loader's filter.
        assertArrayEquals(new String[]{cropped.getPath()}, SyncService.INSTANCE.albumLoader.getFilter().filePaths);
    }
}
