/*
 * Hosts a tabbed album picker built on the single AlbumLoader held by SyncService. Setup registers
 * a "Refresh" receiver that routes each album carried by a broadcast into the pager adapter, and
 * posts a ContentSyncTask when the loader's state is 0. Once the loader reports ready and holds a
 * selection batch (SelectorMediaGrid stores one with setFilter), onResume either opens a wallpaper
 * preview for request code 1034 or returns the chosen file paths to the caller. finish() wipes the
 * loader's albums, items, state, ready flag and filter, so a later visit starts from an empty
 * loader.
 */
package com.lorvalix.view.selector.media.gallery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import app.sync2.ContentSyncTask;
import app.sync2.SyncService;
import app.wallpaper.WallpaperManager;
import app.contact.activity.ActionToolbar;
import app.ui.selector.BaseActivity;
import app.chat.send.GalleryBatch;
import app.gallery.album.Album;
import app.gallery.album.AlbumLoader;
import app.selector.media.gallery.GalleryPagerAdapter;

import com.lorvalix.R;
import com.lorvalix.view.chat.wallpaper.WallpaperPreviewScreen;

public class SelectorMediaGallery extends BaseActivity {

    public GalleryPagerAdapter mediaController;

    public String title;
    public int requestCode;
    /**
     * Same object as SyncService.INSTANCE.albumLoader, captured when the activity is constructed;
     * finish() resets that same shared instance.
     */
    public final AlbumLoader mediaCache = SyncService.INSTANCE.albumLoader;


    @Override
    public void registerExtraActions(IntentFilter intentFilter, Bundle savedInstanceState) {
        registerActions(intentFilter);

        this.title = getIntent().getStringExtra("Title");
        this.requestCode = getIntent().getIntExtra("RequestCode", 0);

        setContentView(R.layout.base_media_tabs_pager);

        mediaController = new GalleryPagerAdapter(this);

        IntentFilter filter = new IntentFilter("Refresh");
        // Registered on every setup and unregistered in onDestroy, so the two calls stay paired
        // one to one.
        registerReceiver(this.refreshReceiver, filter);

        // Starts a content scan only when the shared loader has not begun loading; finish() resets
        // state to 0, so every fresh visit rescans.
        if (SyncService.INSTANCE.albumLoader.state == 0) {
            SyncService.postNormal("SelectorMediaGallery.onResume", new ContentSyncTask(mediaCache, getContentResolver()));
        }
    }

    public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents that carry no album give null and are ignored.
            Album album = AlbumLoader.getAlbumFromIntent(intent);
            if (album != null) {
                // The album's imageAlbum flag is passed along with it.
                mediaController.routeAlbum(album, album.imageAlbum);
            }
        }
    };


    @Override
    public void onNavigationClick() {
        finish();
    }



    @Override
    public void createToolbar(int themeResId) {
        super.createToolbar(themeResId);

        getToolbar().applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);
        getToolbar().setTitle(getResources().getString(R.string.str_select_media));



    }

    @Override
    public void finish() {
        super.finish();
        // Runs on every exit, including right after a result is set, so no albums, items or
        // selection batch carry over; state 0 is what lets the next setup post a new scan.
        AlbumLoader loader = SyncService.INSTANCE.albumLoader;
        loader.imageAlbums.clear();
        loader.videoAlbums.clear();
        loader.imageItems.clear();
        loader.videoItems.clear();
        loader.state = 0;
        loader.ready = false;
        loader.filter = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Nothing happens on resume until the loader is ready and holds a batch; a plain return
        // from a sub-screen just shows the tabs again.
        if (mediaCache.isReady()) {
            GalleryBatch result = mediaCache.getFilter();

            if (result != null) {

                // Wallpaper flow: only the first file of the batch is previewed, and the preview
                // replies under 1036, which handleActivityResult handles.
                if (requestCode == 1034) {

                    int wallpaperType = WallpaperManager.WallpaperType.Image.value;
                    String src = result.getFirstFile().getAbsolutePath();

                    Intent intent = new Intent(
                            SelectorMediaGallery.this,
                            WallpaperPreviewScreen.class);

                    intent.putExtra("WallpaperType", wallpaperType);
                    intent.putExtra("Details", src);

                    startActivityForResult(intent, 1036);

                } else if (requestCode == 1036) {

                    // Do nothing

                } else {
                    // Set result
                    Intent intent = getIntent();

                    // The extras are added to the launching intent itself, which is then returned
                    // as the result.
                    intent.putExtra("DocGallery.HasImages", result.hasImages);
                    intent.putExtra("DocGallery.FileList", result.filePaths);

                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
    }


    @Override
    public void handleActivityResult(int requestCode, Intent data) {
        if (requestCode == 1036) {
            // Clears the batch so a later onResume finds no filter and does not open the preview
            // again.
            mediaCache.setFilter(null);

            // Only an "ActionSet" reply forwards the action, wallpaper type (None when missing)
            // and details; any other reply closes the screen without setting a result.
            if (data.hasExtra("Action") &&
                    data.getStringExtra("Action").equals("ActionSet")) {
                Intent result = new Intent();
                result.putExtra("Action", data.getStringExtra("Action"));
                result.putExtra("WallpaperType", data.getIntExtra("WallpaperType", WallpaperManager.WallpaperType.None.value));
                result.putExtra("Details", data.getStringExtra("Details"));

                setResult(RESULT_OK, result);
                finish();
            } else {
                finish();
            }
        }
    }
}
