/*
 * Handles quantity edits from a row's stepper: it takes the CartItem stored in the stepper's tag,
 * writes the new quantity onto it and reports the item id.
 */
package app.cart.ui;

import app.cart.view.CartItem;
import app.cart.view.ProductPrice;

import com.lorvalix.view.base.comps.QuantityView;

public class CartQuantityListener implements QuantityView.QuantityChangeListener {
	public final CartAdapter.OnCartChangeListener listener;

	public CartQuantityListener(CartItemViewHolder vh, CartAdapter.OnCartChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onQuantityChanged(QuantityView quantityView, String qtyFieldName, double newValue) {
		// The tag must already hold a CartItem, as set during binding.
		CartItem item = (CartItem) quantityView.getTag();
		ProductPrice price = item.price;
		item.quantity = newValue;
		item.price = price;
		if (listener != null) {
			listener.onCartChanged(item.itemId);
		}
	}

	@Override
	public boolean canChange() {
		return false;
	}
}
