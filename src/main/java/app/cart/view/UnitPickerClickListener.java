/*
 * Opens a dialog that lists a catalog item's price options, each labelled by its formatted sale
 * price. Picking one resets the row's quantity, removes the item from the selection, shows the
 * chosen label and rebinds the quantity view to the chosen node. The category field holds the item
 * whose options are listed, while the column count comes from the adapter's own level.
 */
package app.cart.view;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;

import app.ui.util.ActivityLauncher;

import com.lorvalix.R;

public class UnitPickerClickListener implements View.OnClickListener {
    public final CatalogAdapter adapter;
    public final CatalogItem category;
    public final Resources resources;
    public final CatalogItemViewHolder holder;

    public UnitPickerClickListener(CatalogAdapter adapter2, CatalogItem category,
                                   Resources res2, CatalogItemViewHolder h2) {
        this.adapter = adapter2;
        this.category = category;
        this.resources = res2;
        this.holder = h2;
    }

    @Override public void onClick(View v) {
        // The labels are filled in node order, so the dialog index which maps straight back to
        // category.nodes.get(which).
        final String[] units = new String[category.nodes.size()];
        int i = 0;

        for (ProductPrice node : category.nodes) {
            units[i++] = node.salePrice.formatLabel();
        }
        String title = resources.getString(R.string.str_units);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // The quantity is reset and the cart entry removed before rebinding, so the new
                // unit starts from an empty selection instead of carrying over the old price.
                holder.quantityView.reset();
                adapter.host.selectionConfig.removeItem(category);
                holder.priceFooterField.setText(units[which]);
                holder.selectionState = category.nodes.get(which);
                ActivityLauncher.bindQuantityView(holder.quantityView, adapter.searchQuery,
                        adapter.currencyCode, adapter.getColumnCount(adapter.category),
                        holder.selectionState
                );
            }
        };
        ActivityLauncher.showItemsDialog(adapter.host.browser,
                title, units, listener);
    }
}
