/*
 * Binds only the first image file of a catalog item into a single ImageView.
 */
package app.cart.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorvalix.R;

import java.io.File;
import java.util.List;

public class SingleImageHolder extends CatalogItemViewHolder {

    public SingleImageHolder(ViewGroup parent, int view, CatalogAdapter host) {
        super(parent, view, host);
    }

    @Override
    public void bindImages(CatalogItem item, List<File> images) {
        ImageView imageView = (ImageView) this.itemView.findViewById(R.id.imageView);
        imageView.setVisibility(View.VISIBLE);
        if (images != null && !images.isEmpty()) {
            loadImage(imageView, images.get(0), item.pinned);
        } else {
            // Clearing the drawable when there are no images stops an earlier bind's picture from
            // remaining.
            imageView.setImageDrawable(null);
        }
    }
}
