/*
 * Lists shop sticker packs in a vertical RecyclerView and queues downloads for packs whose preview
 * and icon files are not all stored yet. registerActions takes the manager's shopList, or else
 * wraps each non-empty pack, hands the list to the adapter and then checks each pack's files. A
 * "RefreshStickerPack" broadcast clears the downloading flag of the matching pack and redraws the
 * list.
 */
package com.lorvalix.view.browser.shops.sticker;

import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import app.sync2.SyncService;
import app.sticker.pack.StickerPackList;
import app.sync.task2.StickerPackDownloadTask;
import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.ActionToolbar;
import app.mivarex.list.StickerPack;
import app.mivarex.list.StickerPackAdapter;
import app.util.ArrayUtils;

import com.lorvalix.R;

import java.util.ArrayList;
import java.util.List;

public class MivaRexActivity extends ActionBarActivityBase {
    public StickerPackAdapter adapter;

    @Override
    public void registerActions(IntentFilter filter) {
        setContentView(R.layout.browser_sticker_shop);
        filter.addAction("RefreshStickerPack");

        RecyclerView list = (RecyclerView) findViewById(R.id.sticker_shop_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        list.setLayoutManager(layoutManager);
        adapter = new StickerPackAdapter(this);
        list.setAdapter(adapter);

        // When shopList is null, the list is rebuilt from the non-empty packs, and each pack must
        // cast to app.sticker.pack.StickerPack.
        List<StickerPack> items = SyncService.INSTANCE.stickerPackManager.shopList;

        if (items == null) {
            List<StickerPackList> packs = SyncService.INSTANCE.stickerPackManager.getNonEmptyPacks();

            items = new ArrayList<StickerPack>(packs.size());

            for (StickerPackList pack : packs) {
                items.add(new StickerPack((app.sticker.pack.StickerPack) pack));
            }
        }
        // The adapter gets the items before the file check, so the list is drawn while downloads
        // are still queued.
        adapter.items = items;
        adapter.notifyDataSetChanged();

        for (StickerPack pack : items) {
            // The file set is the preview files plus the icon name, or plus an empty string when
            // there is no icon. For example, previews [a, b] with icon c.png give [a, b, c.png].
            String[] files = ArrayUtils.appendObject(pack.previewFiles, pack.iconFile == null
                    ? "" : pack.iconFile.getName());

            // Only packs missing at least one of these files are queued; complete packs add no
            // task.
            if (!SyncService.INSTANCE.stickerPackManager.hasAllFiles(pack.ownerId, pack.packId, files)) {
                SyncService.INSTANCE.downloadQueue.enqueue(new StickerPackDownloadTask(
                        pack.ownerId, pack.packId, files, true));
            }
        }
    }

    @Override
    public void onNavigationClick() {
        // The toolbar's back arrow acts like the back key.
        onBackPressed();
    }

    @Override
    public void createToolbar(int menuId) {
        super.createToolbar(menuId);
        getToolbar().applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);
        getToolbar().setTitle(getString(R.string.str_stickers));
        getToolbar().setNavigationIconRes(R.drawable.ic_ab_arrow_back);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBroadcast(Intent intent) {
        if (intent.getAction().equals("RefreshStickerPack")) {
            // Remove loading indicator from downloading pack
            String artistId = intent.getStringExtra("StickerArtist");
            String packId = intent.getStringExtra("StickerPack");

            if (adapter.items != null) {
                for (StickerPack pack : adapter.items) {
                    // A pack matches only when both owner id and pack id are equal, and only the
                    // first match is cleared.
                    if (pack.ownerId.equals(artistId) && pack.packId.equals(packId)) {
                        pack.downloading = false;
                        break;
                    }
                }
            }
            // The list is redrawn even when no pack matched.
            adapter.notifyDataSetChanged();
        }
    }
}
