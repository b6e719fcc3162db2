/*
 * Base RecyclerView adapter that takes its rows from an ItemContainer, keeps the current selection
 * in an ItemSet and builds its own list screen. createView inflates the layout and attaches this
 * adapter, a SafeLayoutManager and a scroll listener; it must run before any method that uses
 * recyclerView or rootView. Data changes go through refresh and refreshOnIdle, which hold back
 * notifications while the list scrolls and replay them when it stops. Row holders call
 * setSelected, toggleSelected and the busy flag during clicks.
 */
package app.browser.viewholder;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.ThrottledClickListener;
import app.library.tree.Item;
import app.library.tree.ItemContainer;
import app.library.tree.ItemSet;
import app.library.tree.SearchableItem;
import app.dialog.PreloadScrollListener;
import app.ui.AndroidUtils;
import app.util.ArrayUtils;

import com.lorvalix.R;

/**
 Base adapter for selectable list items with stable ids and an optional empty view.
 */
public abstract class SelectableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Implemented by the adapter subclass itself: isSelectionDisabled checks this adapter's own
     * type, and SelectableViewHolder casts the adapter to this interface.
     */
    public interface SelectionListener {
        void onItemClick(SelectableViewHolder selected, int position, boolean longPress);
        void onItemLongClick(SelectableViewHolder selected, int position, boolean longPress);
    }

    /**
     * Implemented by the host activity; the empty view forwards clicks only when the activity
     * implements it.
     */
    public interface EmptyClickListener {
        void onEmptyClick(View v);
    }

    public ActionBarActivityBase hostActivity;
    public ItemContainer dataSource;
    /**
     * Never null: a null ItemSet passed to the constructor is replaced by a new one.
     */
    public final ItemSet selection;
    public int layoutId;
    public PreloadScrollListener scrollListener;
    public View rootView;
    public RecyclerView recyclerView;
    public boolean showEmpty;
    /**
     * Set by SelectableViewHolder.handleClick while a click is handled, including its 300 ms
     * delayed phase, so other clicks are ignored until it clears.
     */
    public boolean busy;
    /**
     * scrolling is updated by the built-in scroll listener; refreshPending marks a refresh that
     * arrived during a scroll and waits to be replayed.
     */
    public boolean scrolling, refreshPending;
    /**
     * Positions to refresh one by one when a pending refresh is replayed; null requests a full
     * refresh.
     */
    public int[] selectionIds = ArrayUtils.EMPTY_INTS;
    public boolean useExternalScroll;

    public SelectableAdapter(ActionBarActivityBase host, int layoutId, ItemSet selection) {
        this.hostActivity = host;
        this.layoutId = layoutId;
        setHasStableIds(true);
        this.selection = selection == null? new ItemSet() : selection;
    }

    public abstract void handleIntent(Intent intent);

    public int getEmptyThreshold() {
        return 0;
    }

    public View inflateView() {
        return createView(true);
    }

    public Resources resources() {
        return hostActivity.getResources();
    }

    public View createView(boolean showEmpty) {
        this.showEmpty = showEmpty;
        rootView = hostActivity.getLayoutInflater().inflate(layoutId, null);
        final RecyclerView mainListView = recyclerView = (RecyclerView)rootView.findViewById(R.id.mainList);
        disableAnimations(mainListView);

        mainListView.setAdapter(this);
        mainListView.setLayoutManager(createLayoutManager());
        mainListView.setHasFixedSize(true);
        scrollListener = createScrollListener(recyclerView);

        // With external scroll the fast-scroll setup replaces the listener below, so the replay of
        // deferred refreshes is not installed.
        if (useExternalScroll) {
            AndroidUtils.setupFastScroll(hostActivity, mainListView, rootView);
        } else {
            mainListView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView rv, int newState) {
                    scrolling = newState != RecyclerView.SCROLL_STATE_IDLE;
                    // Example: refreshOnIdle during a fling sets selectionIds to null, so on
                    // returning to idle the whole list is rebound with notifyDataSetChanged; a
                    // non-null array refreshes only the listed positions. The flags are reset
                    // afterwards so the next idle state does not replay the same refresh.
                    if (!scrolling && refreshPending) {
                        int[] ids = getSelectionIds(SelectableAdapter.this);
                        if (ids == null) {
                            SelectableAdapter.this.notifyDataSetChanged();
                        } else {
                            for (int id : ids) {
                                SelectableAdapter.this.notifyItemChanged(id);
                            }
                        }

                        refreshPending = false;
                        selectionIds = ArrayUtils.EMPTY_INTS;
                    }

                    PreloadScrollListener pscroll = scrollListener;
                    if (pscroll != null) {
                        pscroll.onScrollStateChanged(rv, newState);
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    PreloadScrollListener pscroll = scrollListener;
                    if (pscroll != null) {
                        pscroll.onScrolled(recyclerView, dx, dy);
                    }
                }
            });
        }

        updateEmptyView();

        hostActivity.registerForContextMenu(mainListView);
        return rootView;
    }

    public PreloadScrollListener createScrollListener(RecyclerView rv) {
        return null;
    }

    public RecyclerView.LayoutManager createLayoutManager() {
        LinearLayoutManager mLayoutManager = new SafeLayoutManager(this, hostActivity);
        mLayoutManager.setStackFromEnd(false);
        mLayoutManager.setAutoMeasureEnabled(true);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        return mLayoutManager;
    }

    public void disableAnimations(final RecyclerView mainListView) {
        mainListView.setItemAnimator(null);
    }

    /**
     * Finds only a row currently held by the list; when none exists for the id, nothing is
     * redrawn.
     */
    public void setItemSelected(Item item, boolean selected) {
        SelectableViewHolder holder = (SelectableViewHolder) recyclerView.findViewHolderForItemId(item.getItemId());
        if (holder != null) {
            holder.setSelectedState(selected);
        }
    }

    public void refresh() {
        if (dataSource != null) {
            dataSource.refresh();
            updateEmptyView();
            refreshOnIdle();
        }
    }

    @Override
    public int getItemCount() {
        return (dataSource == null)? 0 : dataSource.getCount();
    }

    @Override
    public long getItemId(int position) {
        return dataSource.getItem(position).getItemId();
    }


    /**
     * While scrolling only the flags are set, with null selectionIds asking for a full refresh on
     * replay; when idle the empty view and all rows are updated at once.
     */
    public void refreshOnIdle() {
        if (scrolling) {
            refreshPending = true;
            selectionIds = null;
        } else {
            updateEmptyView();
            notifyDataSetChanged();
        }
    }

    public View getEmptyView() {
        return rootView.findViewById(R.id.emptyView);
    }

    /**
     * True when the adapter subclass does not implement SelectionListener; clicks then toggle
     * items instead of going through the listener.
     */
    public boolean isSelectionDisabled() {
        return !SelectionListener.class.isInstance(this);
    }

    public void updateEmptyView() {
        if (!showEmpty) {
            return;
        }

        View view = getEmptyView();
        if (view != null) {
            int limit = getEmptyThreshold();
            // Example: with the default threshold 0, one item hides the empty view and zero items
            // show it; a threshold of 1 would also show it for a single item.
            if (getItemCount() > limit) {
                view.clearAnimation();
                view.setVisibility(View.GONE);
            } else if (view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
                view.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onClicked(View v) {
                        ActionBarActivityBase activity = hostActivity;
                        if (activity instanceof EmptyClickListener) {
                            ((EmptyClickListener)activity).onEmptyClick(v);
                        }
                    }
                });
            }
        }
    }

    public boolean isSelected(Item item) {
        return selection.contains(item);
    }

    /**
     * Keeps a single selection: selecting an item clears the highlight of every selected row and
     * leaves only this item in the set; deselecting removes its id alone. Expandable items are
     * never selected.
     */
    public void setSelected(Item item, boolean selected) {
        if (item.isExpandable()) {
            return;
        }

        if (selected) {
            for (Item currentItem : selection.values()) {
                setItemSelected(currentItem, false);
            }

            selection.items.clear();
            selection.items.put(item.getItemId(), item);
        } else {
            selection.items.remove(item.getItemId());
        }

        setItemSelected(item, selected);
    }

    /**
     * Unlike setSelected this leaves other selected items in place; the row highlight follows the
     * set's contents after the toggle.
     */
    public void toggleSelected(Item item) {
        if (item.isExpandable()) {
            return;
        }

        selection.toggle(item);
        setItemSelected(item, selection.contains(item));
    }

    public void setDataSource(ItemContainer source) {
        if (source != null) {
            this.dataSource = source;
            refresh();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Passes the item as stored, possibly still a SearchableItem wrapper; getSelectableItem is
        // the unwrapping variant.
        bindViewHolder((SelectableViewHolder) holder, dataSource.getItem(position));
    }

    /**
     * Binds the row to the item as the data source holds it (searchable items still wrapped).
     */
    public void bindViewHolder(SelectableViewHolder holder, Item item) {
    }

    /**
     * Unwraps a SearchableItem to the item it holds, so clicks and selection act on the underlying
     * item; null and plain items pass through.
     */
    public Item getSelectableItem(int adapterPosition) {
        Item item = dataSource.getItem(adapterPosition);
        return (item == null || !item.isSearchable())? item : ((SearchableItem)item).item;
    }

    public Drawable getDividerDrawable(SelectableViewHolder holder) {
        return null;
    }

    public void onNewIntent(Intent intent) {
        boolean hasDatasource = dataSource != null;
        if (hasDatasource) {
            handleIntent(intent);
        }
    }

    public static int[] getSelectionIds(SelectableAdapter self) {
        return self.selectionIds;
    }
}
