/*
 * Base for catalog list rows that show product text fields, a packing label and a cart-mode
 * quantity control. The constructor looks up each child view once and routes quantity changes
 * through notifyQuantityChanged to addItem, which hands the row's selection and adapter position
 * to the adapter. The packing dialog callbacks first refresh the price and packing text, then
 * re-add the item at the current quantity, so addItem reads the refreshed label. Subclasses supply
 * bindImages and can use loadImage, which either shows a local file or asks the adapter to
 * download it.
 */
package app.cart.view;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.sort.dialog.PackingDialog;
import app.browser.viewholder.SelectableViewHolder;
import app.image.loader.ImageLoader;
import app.sync2.SyncService;
import app.library.tree.FilterNode;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import app.contact.activity.ActionBarActivityBase;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.lorvalix.R;
import com.lorvalix.view.base.comps.QuantityView;
import com.lorvalix.view.base.emoji.EmojiTextView;

import java.io.File;
import java.util.List;

public abstract class CatalogItemViewHolder extends SelectableViewHolder implements PackingDialog.PackingDialogListener {
    public final LinearLayout itemLayout;

    public final EmojiTextView titleField;
    public final EmojiTextView descField;
    public final EmojiTextView companyField;
    public final EmojiTextView footerFields;
    public final EmojiTextView priceFooterField;
    public final EmojiTextView mrpField;
    public final EmojiTextView percentOff;
    public final EmojiTextView moreOffersLabel;
    public final EmojiTextView packingLabel;
    public final LinearLayout footerPriceContainer;

    /**
     * Host activity taken from the adapter and used for price refreshes and image loading.
     */
    public ActionBarActivityBase host2;
    /**
     * Created by addItem when first needed, so it is null until the first quantity change or
     * packing callback.
     */
    public ProductPrice selectionState;
    public QuantityView quantityView;
    public final View pagerContainer;

    public CatalogItemViewHolder(ViewGroup parent, int layoutId, CatalogAdapter adapter) {
        super(AndroidUtils.inflateLayout(parent, layoutId), adapter);
        host2 = adapter.hostActivity;
        itemLayout = itemView.findViewById(R.id.catalogItemView);
        titleField = itemView.findViewById(R.id.titleField);
        descField = itemView.findViewById(R.id.descField);
        companyField = itemView.findViewById(R.id.companyField);
        footerFields = itemView.findViewById(R.id.footerFields);
        priceFooterField = itemView.findViewById(R.id.priceFooterField);
        mrpField = itemView.findViewById(R.id.mrpField);
        percentOff = itemView.findViewById(R.id.percentOff);
        moreOffersLabel = itemView.findViewById(R.id.moreOffersLabel);
        packingLabel = itemView.findViewById(R.id.packingTextView);
        quantityView = itemView.findViewById(R.id.btnQuantity);
        pagerContainer = itemView.findViewById(R.id.pagerContainer);
        footerPriceContainer = itemView.findViewById(R.id.footerPriceContainer);
        quantityView.enableCartMode();
        quantityView.setQuantityChangeListener(new QuantityView.QuantityChangeListener() {
            @Override
            public boolean canChange() {
                boolean maxReached = adapter.getSelectionLimit() <= SyncService.INSTANCE.catalogStore.getEntryCount();
                if(maxReached) AndroidUtils.showToast(R.string.str_max_selection_reached);
                return maxReached;
            }

            @Override
            public void onQuantityChanged(QuantityView quantityView, String viewValue, double newQuantity) {
                notifyQuantityChanged(CatalogItemViewHolder.this, newQuantity,adapter);
            }
        });
        // Fills the packing label with no chosen packing (null value and empty name), so the row
        // starts with default price text.
        ActivityLauncher.refreshPriceInfo(host2,this, packingLabel, selectionState, null, "");
        // Outline clipping exists only from Lollipop on; older devices draw the row without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { itemView.setClipToOutline(true); }
    }

    /**
     * Static bridge used by the quantity listener; it forwards to addItem on the given holder.
     */
    public static void notifyQuantityChanged(CatalogItemViewHolder holder, double newQuantity, CatalogAdapter adapter) {
        holder.addItem(newQuantity,adapter);
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden view also gives up its layout space.
     */
    public int visibilityFor(boolean visible) {
        return visible ? View.VISIBLE : View.GONE;
    }

    @Override
    public void onSubmit(String value) {
        // Passes the chosen packing value and the name of the adapter's data source, which this
        // cast requires to be a FilterNode.
        ActivityLauncher.refreshPriceInfo(host2,this, packingLabel, selectionState, value, ((FilterNode)((CatalogAdapter)host).dataSource).getName());
        // Re-adds the item at the quantity already shown, so changing the packing updates the cart
        // entry without changing the amount.
        addItem(quantityView.getValue(),(CatalogAdapter) host);
    }

    @Override
    public void onClearRequested() {
        // Resets the packing label with a null value and empty name, then re-adds the item the
        // same way onSubmit does.
        ActivityLauncher.refreshPriceInfo(host2,this, packingLabel, selectionState, null, "");
        addItem(quantityView.getValue(),(CatalogAdapter) host);
    }

    public final void addItem(double quantity, CatalogAdapter adapter) {
        if(selectionState==null) selectionState = new ProductPrice();
        // The adapter gets the result of copy() rather than selectionState itself, with its label
        // set from the packing text, and getAdapterPosition() tells it which row changed.
        ProductPrice selection = selectionState.copy();
        // The label is taken from the visible packing text, so refreshPriceInfo must run before this.
        selection.label = ActivityLauncher.filterDisplayName(selectionState, packingLabel.getText().toString());
        adapter.selectItem(selection,quantity,getAdapterPosition());
    }

    public final void loadImage(ImageView view, File imageFile, boolean smallImage) {
        // Images are requested as a square whose side is the category's item height; a height of
        // 120 gives a 120x120 override.
        int desiredHeight = ((CatalogAdapter)host).category.getItemHeight();
        // Clicks and long clicks on the image go to the holder itself.
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        if (imageFile != null && imageFile.exists()) {
            RequestBuilder<Drawable> builder = ImageLoader.loadDrawableFromActivity(host2,imageFile);
            // Keying the request on the file's last-modified time makes a file rewritten at the
            // same path load again, and disk caching is turned off so Glide keeps no second copy
            // on disk.
            builder.apply(new RequestOptions()
                    .override(desiredHeight, desiredHeight)
                    .placeholder((Drawable) null)
                    .signature(new ObjectKey(String.valueOf(imageFile.lastModified())))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .dontTransform().dontAnimate());
            builder.into(view);
        } else {
            // Clears any image left from a recycled row; a missing file is queued for download
            // with this row's position, while a null file is only cleared.
            view.setImageDrawable(null);
            if(imageFile!=null) ((CatalogAdapter)host).queueDownload(imageFile,getAdapterPosition());
        }
    }

    /**
     * Each row layout implements this to place its item's image files, for example by calling
     * loadImage for each image view.
     */
    public abstract void bindImages(CatalogItem item, List<File> imageFiles);
}
