/*
 * Opens a dialog that lists the sale-price label of every unit option of the item shown in
 * CatalogItemBrowser. The choice is handed to UnitChoiceListener together with the same label
 * array.
 */
package com.lorvalix.view.selector.catalog;

import android.view.View;

import app.ui.util.ActivityLauncher;
import app.cart.view.ProductPrice;

import com.lorvalix.R;
import com.lorvalix.view.base.comps.QuantityView;

/**
 * Handle click event to show price options
 */
public class PriceClickListener implements View.OnClickListener {

    public final CatalogItemBrowser browser;
    public final QuantityView quantityView;

    public PriceClickListener(CatalogItemBrowser context, QuantityView quantityView) {
        browser = context;
        this.quantityView = quantityView;
    }

    /**
     * Handle click event to show price options
     */
    @Override
    public void onClick(View view) {
        // The array is filled in the same order as the entries, so a dialog index maps directly to
        // an entry index, which UnitChoiceListener relies on.
        String[] items = new String[browser.unitOptions.entries.size()];
        int i = 0;

        for (ProductPrice entry : browser.unitOptions.entries) {
            items[i++] = entry.salePrice.formatLabel();
        }

        ActivityLauncher.showItemsDialog(browser, browser.getResources().getString(R.string.str_units), items, new UnitChoiceListener(this, items));
    }
}
