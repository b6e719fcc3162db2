/*
 * Applies a unit picked from the price-option dialog to the item shown in CatalogItemBrowser. It
 * displays the chosen label, makes the matching entry the selected option, and writes a
 * zero-quantity cart entry priced with it. It then refreshes the packing text and rebinds the
 * quantity view for the new option.
 */
package com.lorvalix.view.selector.catalog;

import android.content.DialogInterface;

import app.ui.util.ActivityLauncher;
import app.cart.view.CartItem;
import app.cart.view.ProductPrice;
import app.token.Token;

/**
 * Handle selection of price options
 */
public class UnitChoiceListener implements DialogInterface.OnClickListener {

    public final PriceClickListener owner;
    public final String[] items;

    public UnitChoiceListener(PriceClickListener owner, String[] items) {
        this.owner = owner;
        this.items = items;
    }

    @Override
    public void onClick(DialogInterface dlg, int which) {
        // The quantity view is reset first because any earlier quantity belonged to the previous
        // unit.
        owner.quantityView.reset();
        owner.browser.priceView.setText(items[which]);
        // which indexes both the label array and the entries list, because PriceClickListener
        // built the labels in entry order.
        owner.browser.selectedOption = owner.browser.unitOptions.entries.get(which);

        // reset the quantity and store the newly chosen unit
        owner.browser.quantity = 0.0;
        ProductPrice productPrice = owner.browser.selectedOption == null ? new ProductPrice() : new ProductPrice(owner.browser.selectedOption);
        // The label stored with the price is the on-screen packing text, filtered against the new
        // option.
        productPrice.label = ActivityLauncher.filterDisplayName(owner.browser.selectedOption, owner.browser.packingView.getText().toString());
        CartItem cartItem = owner.browser.catalogStore.getEntry(Token.parseTokenOrNull(owner.browser.currentItem.key));

        // An existing cart entry is updated in place; otherwise a new one is made from the item's
        // view state.
        if (cartItem != null) {
            cartItem.quantity = owner.browser.quantity;
            cartItem.price = productPrice;
            owner.browser.catalogStore.putEntry(cartItem);
        } else {
            owner.browser.catalogStore.putEntry(new CartItem(owner.browser.currentItem.viewState, owner.browser.quantity, productPrice));
        }

        // Null packing text resets the packing label to the new option's default.
        ActivityLauncher.refreshPriceInfo(owner.browser, owner.browser, owner.browser.packingView, owner.browser.selectedOption, null, "");

        ActivityLauncher.bindQuantityView(owner.quantityView, owner.browser.qtyMode, owner.browser.cartMode, 1, owner.browser.selectedOption);
    }
}
