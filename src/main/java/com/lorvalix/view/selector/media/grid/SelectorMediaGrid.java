/*
 * Shows one album's files as a grid and tracks which of them the user picks. The album is looked
 * up by "albumId" in the shared loader's image or video map, chosen by the "isImageAlbum" extra,
 * and the FileSelection survives recreation through the saved "Selection" parcelable. Confirming
 * either stores the selection as the loader's filter and finishes, or opens a media collector
 * screen whose returned selection is copied back into the current one. onResume closes this screen
 * as soon as the shared loader reports ready.
 */
package com.lorvalix.view.selector.media.grid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import app.ui.util.ActivityLauncher;
import app.sync.model.SyncConstants;
import app.sync2.SyncService;
import app.ui.AndroidUtils;
import app.contact.activity.ActionToolbar;
import app.ui.selector.BaseActivity;
import app.gallery.album.Album;
import app.gallery.album.AlbumLoader;
import app.gallery.album.FileSelection;
import app.selector.media.adapter.MediaGridAdapter;
import app.selector.media.adapter.MediaPreloader;
import app.selector.media.adapter.MediaScrollListener;

import com.lorvalix.R;

public class SelectorMediaGrid extends BaseActivity implements
        ActionToolbar.DoneAction {

    // Tools
    public GridLayoutManager layoutManager;

    // Ui
    public RecyclerView recyclerView;
    public TextView emptyText;


    // Adapter
    public MediaPreloader sectionDecoration;
    public MediaGridAdapter adapter;

    // Selection
    public Album album;
    public FileSelection selection;

    public String title;
    public int requestCode;



    @Override
    public void registerExtraActions(IntentFilter intentFilter, Bundle savedInstanceState) {
        registerActions(intentFilter);

        this.title = getIntent().getStringExtra("Title");
        this.requestCode = getIntent().getIntExtra("RequestCode", 0);

        setContentView(R.layout.selector_media_grid);

        recyclerView = (RecyclerView) findViewById(R.id.mainList);
        boolean imageAlbums = getIntent().getBooleanExtra("isImageAlbum", false);

        if (savedInstanceState != null) {
            // A restored selection wins; a new one is built from the image flag only when nothing
            // was saved.
            selection = savedInstanceState.getParcelable("Selection");
        }
        if (selection == null) {
            selection = new FileSelection(imageAlbums);
        }

        if (getIntent().hasExtra("albumId")) {
            // A missing id, or one absent from the chosen map, leaves album null and leads to the
            // empty view below.
            long id = getIntent().getExtras().getLong("albumId");

            if (imageAlbums)
                album = SyncService.INSTANCE.albumLoader.getImageAlbums().get(id);
            else
                album = SyncService.INSTANCE.albumLoader.getVideoAlbums().get(id);
        }

        // The empty branch skips receiver registration and adapter setup; onDestroy tests the same
        // condition before unregistering, keeping the two paired.
        if (album == null || album.itemCount == 0) {
            findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);

        } else {
            IntentFilter filter = new IntentFilter("Refresh");
            registerReceiver(this.refreshReceiver, filter);

            adapter = new MediaGridAdapter(this, album, selection);
            recyclerView.setOnScrollListener(new MediaScrollListener(this));

            int padding = (int) getResources().getDimension(R.dimen.default_divider_gap);
            recyclerView.setPadding(padding, 0, padding, padding);

            // The column count comes from AlbumLoader.getThumbSize() and is shared by the span
            // lookup and the preloader.
            final int columns = AlbumLoader.getThumbSize();
            layoutManager = new GridLayoutManager(this, columns);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // View type 1 fills a whole row: with 4 columns it takes 4 spans, while every
                    // other item takes 1.
                    return adapter.getItemViewType(position) == 1 ? columns : 1;
                }
            });
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);

            sectionDecoration = new MediaPreloader(recyclerView, columns, album);

            emptyText = (TextView) findViewById(R.id.mainText);
            emptyText.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.bkg_secondary)));
            AndroidUtils.setLocaleTextDirection(emptyText);

            // The header text shows the first item's text only when the album has items; otherwise
            // the layout's own text stays.
            if (album.items.size() > 0) {
                emptyText.setText(album.getItem(0).toString());
            }
        }
    }

    public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the album whose id is 0 redraws on a refresh broadcast; other albums ignore it.
            if (album.id == 0L) {
                AlbumLoader.getAlbumFromIntent(intent);
                adapter.notifyDataSetChanged();
            }
        }
    };


    @Override
    public void done() {
        confirmSelection();
    }


    @Override
    public void onNavigationClick() {
        finish();
    }



    @Override
    public void createToolbar(int themeResId) {
        super.createToolbar(themeResId);

        getToolbar().applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);
    }


    public void confirmSelection() {
        // Request codes accepted by isErrorCode, except 1064 and 1076, store the selection in the
        // shared loader and close; every other code hands title, code and selection to the
        // collector screen.
        if (SyncConstants.isErrorCode(requestCode) &&
                requestCode != 1064 &&
                requestCode != 1076) {

            SyncService.INSTANCE.albumLoader.setFilter(selection.toSelection());
            finish();

        } else {

            ActivityLauncher.openMediaCollector(this, title, requestCode, selection);
        }
    }

    public void refreshSelectionMenu() {
        int selectionSize = selection.size();

        // The done item and the "n selected" title appear only with at least one pick and a
        // request code that isErrorCode rejects; otherwise the title is the album name.
        if (selectionSize > 0 && !SyncConstants.isErrorCode(requestCode)) { // Selection mode
            getToolbar().setTitle(getString(R.string.arg_selected, String.valueOf(selectionSize)));
            getToolbar().setMenuItemVisible(R.id.menu_done, true);

        } else { // Gallery mode
            getToolbar().setMenuItemVisible(R.id.menu_done, false);

            if (album != null) {
                getToolbar().setTitle(album.name);
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (album != null && album.itemCount != 0L) {
            unregisterReceiver(this.refreshReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A ready loader means a selection was already stored, so this screen closes instead of
        // refreshing.
        if (SyncService.INSTANCE.albumLoader.isReady()) {
            finish();
        } else {
            refreshSelectionMenu();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in registerExtraActions when the activity is recreated.
        outState.putParcelable("Selection", selection);
    }

    @Override
    public void handleActivityResult(int requestCode, Intent data) {
        // Only replies under this screen's own request code are copied; copyFrom updates the
        // existing instance, which the adapter was built with.
        if (requestCode == this.requestCode && data != null) {
            FileSelection result = data.getParcelableExtra("Selection");
            selection.copyFrom(result);
        }

        // The base class still receives every result, copied or not.
        super.handleActivityResult(requestCode, data);
    }
}
