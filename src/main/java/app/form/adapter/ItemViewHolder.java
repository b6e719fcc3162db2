/*
 * Row holder for the cells half of each item; it keeps the CellBuilder that SelectorAdapter
 * repopulates on every bind.
 */
package app.form.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import app.form.cell.CellBuilder;

public class ItemViewHolder extends RecyclerView.ViewHolder {
    public final CellBuilder view;

    public ItemViewHolder(View itemView, CellBuilder listPanel) {
        super(itemView);
        this.view = listPanel;
    }
}
