/*
 * Holds the image, text views and quantity stepper of one cart row, looked up once when the row
 * layout is inflated so each later bind reads fields instead of searching the view tree.
 */
package app.cart.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.lorvalix.R;
import com.lorvalix.view.base.comps.QuantityView;
import com.lorvalix.view.base.emoji.EmojiTextView;

public class CartItemViewHolder extends RecyclerView.ViewHolder {
	public final ImageView image;
	public final EmojiTextView title;
	public final EmojiTextView subtitle;
	public final EmojiTextView description;
	public final EmojiTextView packingText;
	public final EmojiTextView priceFooter;
	public final EmojiTextView footerFields;
	public final EmojiTextView mrpField;
	public final QuantityView quantityView;

	/**
	 * Each cast assumes the inflated layout declares these ids with these view types; findViewById
	 * returns null for an id it does not find.
	 */
	public CartItemViewHolder(View view) {
		super(view);
		image = (ImageView) view.findViewById(R.id.itemImage);
		title = (EmojiTextView) view.findViewById(R.id.title);
		subtitle = (EmojiTextView) view.findViewById(R.id.subtitle);
		description = (EmojiTextView) view.findViewById(R.id.description);
		packingText = (EmojiTextView) view.findViewById(R.id.packingTextView);
		priceFooter = (EmojiTextView) view.findViewById(R.id.priceFooterField);
		footerFields = (EmojiTextView) view.findViewById(R.id.footerFields);
		mrpField = (EmojiTextView) view.findViewById(R.id.mrpField);
		quantityView = (QuantityView) view.findViewById(R.id.btnQuantity);
	}
}
