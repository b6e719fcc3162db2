/*
 * Base list row that turns taps and long presses into selection changes on its SelectableAdapter.
 * Both gestures go through handleClick, which uses the adapter's busy flag to accept one click at
 * a time and either toggles the item or runs a select, notify, delayed callback and deselect
 * sequence.
 */
package app.browser.viewholder;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.BaseMenuHandler;
import app.library.tree.Item;

/**
 Generic checkable holder
 */
public abstract class SelectableViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    public final SelectableAdapter host;

    public SelectableViewHolder(View itemView, SelectableAdapter selectableAdapter) {
        super(itemView);

        this.host = selectableAdapter;
        Drawable divider = selectableAdapter.getDividerDrawable(this);
        if (divider != null) {
            itemView.setBackgroundDrawable(divider);
        }

        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    public void handleClick(final boolean longPress) {
        ActionBarActivityBase activity = host.hostActivity;
        if (activity.checkUpgradeRequired()) {
            return;
        }

        final BaseMenuHandler menuHandler = activity.getMenuHandler();

        // Clicks are dropped while another click is still in progress or while the menu handler
        // reports tracked.
        if (!host.busy && ((menuHandler == null) || !menuHandler.tracked)) {
            final int position = getAdapterPosition();
            // A row being removed or not yet laid out has no adapter position, and its click is
            // ignored.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }

            host.busy = true;

            final Item item = host.getSelectableItem(position);

            if (host.isSelectionDisabled()) {
                try {
                    host.toggleSelected(item);
                } finally {
                    host.busy = false;
                }
            } else {
                final SelectableAdapter.SelectionListener listener = (SelectableAdapter.SelectionListener)host;
                if ((menuHandler == null) || !menuHandler.tracked) {
                    // The item is highlighted and onItemClick fires at once; 300 ms later
                    // onItemLongClick runs with the same position and longPress flag, then the
                    // highlight is removed and busy cleared.
                    host.setSelected(item, true);
                    listener.onItemClick(this, position, longPress);
                }

                host.recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ActionBarActivityBase activity = host.hostActivity;
                        if (activity.destroyed || activity.isFinishing()) {
                            return;
                        }

                        try {
                            if ((menuHandler == null) || !menuHandler.tracked) {
                                listener.onItemLongClick(SelectableViewHolder.this, position, longPress);
                            }
                        } finally {
                            host.setSelected(item, false);
                            host.busy = false;
                        }
                    }
                }, 300);
            }
        }
    }

    public void setSelectedState(boolean selected) {
        // Skips setSelected and the redraw when the state is already as requested.
        if (itemView.isSelected() == selected) {
            return;
        }

        itemView.setSelected(selected);
        itemView.invalidate();
    }

    @Override
    public void onClick(View v) {
        handleClick(false);
    }

    @Override
    public boolean onLongClick(View v) {
        handleClick(true);
        return true;
    }
}
