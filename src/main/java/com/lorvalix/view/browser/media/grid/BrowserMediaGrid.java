/*
 * Shows the media list held by the shared MediaSectionStore as a grid. Each store row is either a
 * date header or a media tile. The selection is a set of row positions. Each toolbar action first
 * turns those positions back into FileMessage rows through selectedItems, then acts on them, then
 * clears the selection and refreshes the toolbar. On finish the store singleton is dropped when
 * its openGrid flag is set, so the next grid starts from a fresh instance.
 */
package com.lorvalix.view.browser.media.grid;

import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import app.browser.media.section.ListEntry;
import app.browser.media.section.MediaRow;
import app.browser.media.section.MediaSectionStore;
import app.browser.media.section.grid.GridAdapter;
import app.browser.media.section.grid.GridScrollListener;
import app.browser.media.section.grid.ThumbnailLoader;
import app.chat.store.FileMessage;
import app.contact.activity.ActionToolbar;
import app.gallery.album.AlbumLoader;
import app.media.SerializableItem;
import app.sync2.SyncCentral;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.selector.BaseActivity;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * All media of one chat as a grid under date headers. A tap opens the media pager at the tile;
 * a long press starts selecting tiles to forward, share or delete.
 */
public class BrowserMediaGrid extends BaseActivity implements ActionToolbar.DeleteAction, ActionToolbar.ForwardAction, ActionToolbar.ShareAction {

    /**
     * Parsed from the ChatId extra; used for the toolbar title and for deleting and forwarding
     * messages.
     */
    public Token chatId;
    public GridLayoutManager layoutManager;
    public RecyclerView recyclerView;
    public TextView emptyText;
    public GridAdapter adapter;
    public ThumbnailLoader gridHelper;
    /**
     * A TreeSet keeps the positions ascending, which is how selectedItems returns messages in grid
     * order.
     */
    public final Set<Integer> selectedPositions = new TreeSet<>();

    @Override
    public void registerExtraActions(IntentFilter intentFilter, Bundle savedInstanceState) {
        chatId = ActivityLauncher.parseJidExtra(getIntent(), "ChatId");
        setContentView(R.layout.browser_media_grid);
        recyclerView = (RecyclerView) findViewById(R.id.mainList);
        emptyText = (TextView) findViewById(R.id.mainText);

        MediaSectionStore store = MediaSectionStore.getInstance();
        // With nothing to show, the empty view replaces both the list and the label. The adapter,
        // layout manager and thumbnail loader then stay null, and clearSelection allows for a null
        // adapter.
        if (store.getItems().isEmpty()) {
            findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            return;
        }

        adapter = new GridAdapter(this);
        // One column count feeds both the span lookup and the thumbnail loader, so they agree on
        // how many tiles fit in a row.
        final int columns = AlbumLoader.getThumbSize();
        layoutManager = new GridLayoutManager(this, columns);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Date headers fill the whole row; tiles take one column.
                return adapter.getItemViewType(position) == 1 ? columns : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        gridHelper = new ThumbnailLoader(recyclerView, columns);
        recyclerView.addOnScrollListener(new GridScrollListener(this));
        // The label over the grid shows the date of the rows in view, starting with the first.
        emptyText.setText(store.getRow(0).toString());
    }

    @Override
    public void createToolbar(int menuId) {
        super.createToolbar(menuId);
        getToolbar().applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);
        getToolbar().setTitle(SyncCentral.getDisplayLabel(chatId));
        // Called once the toolbar exists, since updateToolbar returns early while getToolbar is
        // null.
        updateToolbar();
    }

    /**
     * Shows the number of selected tiles, and the actions on them only while there are some.
     */
    public void updateToolbar() {
        ActionToolbar toolbar = getToolbar();
        if (toolbar == null) {
            return;
        }
        boolean selecting = !selectedPositions.isEmpty();
        // With three tiles selected, the subtitle is the arg_selected text formatted with 3; with
        // none it is blank.
        toolbar.setSubtitle(selecting ? AndroidUtils.formatStringWithNumber(R.string.arg_selected, selectedPositions.size()) : "");
        toolbar.setMenuItemVisible(R.id.menu_delete, selecting);
        // Forward and share stay hidden while the block-screen-capture preference is on, but
        // delete does not. Share also needs exactly one tile, because share() sends only the first
        // message.
        toolbar.setMenuItemVisible(R.id.menu_forward, selecting && !ActivityLauncher.getPrefStore().isBlockScreenCapture());
        toolbar.setMenuItemVisible(R.id.menu_share, selectedPositions.size() == 1 && !ActivityLauncher.getPrefStore().isBlockScreenCapture());
    }

    /**
     * The media messages of the selected tiles, in grid order.
     */
    public List<FileMessage> selectedItems() {
        List<FileMessage> selected = new ArrayList<>();
        MediaSectionStore store = MediaSectionStore.getInstance();
        for (int position : selectedPositions) {
            ListEntry row = store.getRow(position);
            // A header position in the set adds nothing; every other row is a MediaRow whose item
            // is cast to FileMessage.
            if (!row.isHeader()) {
                selected.add((FileMessage) ((MediaRow) row).item);
            }
        }
        return selected;
    }

    /**
     * Keeps list order; an empty list gives an empty array.
     */
    public static long[] rowIds(List<FileMessage> items) {
        long[] ids = new long[items.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = items.get(i).rowId;
        }
        return ids;
    }

    @Override
    public void deleteItem() {
        // The messages must be read before clearSelection empties the positions they come from.
        List<FileMessage> selected = selectedItems();
        SyncCentral.deleteMessages(chatId, rowIds(selected));
        // The store list is copied, the deleted messages are removed by equality and the rest is
        // put back. The screen closes when nothing is left.
        List<SerializableItem> items = new ArrayList<>(MediaSectionStore.getInstance().getItems());
        items.removeAll(selected);
        MediaSectionStore.getInstance().setItems(items);
        clearSelection();
        if (items.isEmpty()) {
            finish();
        }
    }

    @Override
    public void forward() {
        // Row ids are collected before the selection is cleared.
        ActivityLauncher.forwardMessages(this, chatId, rowIds(selectedItems()));
        clearSelection();
    }

    @Override
    public void share() {
        List<FileMessage> selected = selectedItems();
        // An empty selection does nothing here, and unlike delete and forward the selection is
        // kept after sharing.
        if (!selected.isEmpty()) {
            ActivityLauncher.shareFile(this, selected.get(0).file, null);
        }
    }

    public void clearSelection() {
        selectedPositions.clear();
        updateToolbar();
        if (adapter != null) {
            // Every row is redrawn, since any of them may have shown as selected.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first ends the selection, then leaves the grid.
        if (!selectedPositions.isEmpty()) {
            clearSelection();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        // The items were loaded for this grid, so the next opening loads them afresh.
        if (MediaSectionStore.getInstance().openGrid) {
            MediaSectionStore.instance = null;
        }
        super.finish();
    }
}
