/*
 * Shows a swipeable detail pager over the catalog store's item set, starting at the position from
 * the intent, with arrow buttons and a footer showing the current item's price, list price,
 * discount, packing text and quantity. bindItem looks up the cart entry for the item on screen,
 * picks its price option and rebuilds the footer on every page change. Quantity changes and unit
 * choices, made through PriceClickListener and UnitChoiceListener, write CartItem entries back to
 * the shared CatalogStore. The listeners read unitOptions, selectedOption, quantity, priceView and
 * packingView, which bindItem must set first. done and back both finish with RESULT_OK and an
 * empty intent.
 */
package com.lorvalix.view.selector.catalog;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.widget.FrameLayout;

import app.client.core.App;
import app.sync.task2.ProfilePhotoUploadTask;
import app.ui.util.ActivityLauncher;
import app.contact.activity.ActionToolbar;
import app.ui.selector.BaseActivity;
import app.transition.DepthPageTransformer;
import app.cart.view.CartItem;
import app.cart.view.CatalogItem;
import app.cart.view.CatalogItemSet;
import app.cart.view.CatalogStore;
import app.cart.view.DetailModel;
import app.cart.view.CatalogPagerController;
import app.cart.view.DetailPagerAdapter;
import app.cart.view.ProductPrice;
import app.sort.dialog.PackingDialog;
import app.core.view.picker.result.FileResultHelper;
import app.ui.AndroidUtils;
import app.util.TextUtils2;
import app.token.Token;

import com.lorvalix.R;
import com.lorvalix.view.base.comps.QuantityView;
import com.lorvalix.view.base.emoji.EmojiTextView;

import java.io.File;

public class CatalogItemBrowser extends BaseActivity implements
        ActionToolbar.DoneAction, PackingDialog.PackingDialogListener, View.OnClickListener {

    public ViewPager pager;
    public DetailPagerAdapter pagerAdapter;
    /**
     * Taken from the app's catalog store, or from CatalogStore.sharedItems when the store has
     * none.
     */
    public CatalogItemSet items;
    public CatalogItem currentItem;
    /**
     * Rebuilt from the current item's view state on each bind; its entries list is the set of
     * price options offered.
     */
    public DetailModel unitOptions;
    /**
     * The option now shown in the footer. It is written by bindItem and UnitChoiceListener and
     * copied into cart entries when the quantity changes.
     */
    public ProductPrice selectedOption;
    /**
     * Quantity of the current item. It is 0 when the item has no cart entry and is reset to 0 when
     * a new unit is picked.
     */
    public double quantity;
    /**
     * The starting position only. Page changes move the pager, but this field is not updated.
     */
    public int itemPosition;
    /**
     * A value of 0, the default when the extra is missing, hides the quantity footer entirely.
     */
    public int maxSelection;
    public String qtyMode;
    public String cartMode;
    public EmojiTextView priceView;
    public EmojiTextView packingView;
    public CatalogStore catalogStore;

    /**
     * Configure the intent filter
     */
    @Override
    public void registerActions(final IntentFilter filter) {
        filter.addAction("RefreshImage");
        setContentView(R.layout.browser_catalog_item_details);
        CatalogItemSet data = App.instance.catalogStore.items;
        // Falls back to the static shared set when the app store has no item set.
        items = data == null ? CatalogStore.sharedItems : data;

        qtyMode =  getIntent().getStringExtra("singleQtyMode");
        cartMode =  getIntent().getStringExtra("categoryLeafCartMode");
        catalogStore = App.instance.catalogStore;

        Intent intent = getIntent();
        itemPosition = intent.getIntExtra("itemCurrentPosition", 0);
        maxSelection = intent.getIntExtra("itemMaxSelection", 0);
        // The starting item is fetched before the toolbar and footer need it.
        currentItem = (CatalogItem) items.get(itemPosition);

        final FrameLayout left = (FrameLayout) this.findViewById(R.id.arrowLeft);
        // An arrow gets a click listener only when a neighbour exists in that direction; with 3
        // items at position 2, the right arrow gets null. Both arrows are hidden when there is at
        // most one item.
        left.setOnClickListener(itemPosition != 0 ? this : null);
        final FrameLayout right = (FrameLayout) this.findViewById(R.id.arrowRight);
        right.setOnClickListener(itemPosition != items.size() - 1 ? this : null);
        left.setVisibility(items.size() > 1 ? View.VISIBLE : View.GONE);
        right.setVisibility(items.size() <= 1 ? View.GONE : View.VISIBLE);

        pagerAdapter = new DetailPagerAdapter(this, items);
        pager = (ViewPager) this.findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // The start page is set before the change listener is attached, which is why bindItem is
        // called explicitly at the end.
        pager.setCurrentItem(itemPosition);
        pager.setPageTransformer(true, new DepthPageTransformer());
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int position) {
                // Each page change swaps the current item and rebuilds the footer from its cart
                // entry.
                currentItem = (CatalogItem) items.get(position);
                bindItem();
                ActionToolbar toolbar = CatalogItemBrowser.this.getToolbar();

                if (toolbar != null) {
                    if (currentItem != null) {
                        toolbar.setTitle(currentItem.name);
                    }

                    // Positions are zero-based, so page 0 of 5 reads "1 / 5".
                    toolbar.setSubtitle(position + 1 + " / " + items.size());
                }

                // Arrow listeners are recomputed for the new position, so a click can never move
                // past either end.
                left.setOnClickListener(position != 0 ? CatalogItemBrowser.this : null);
                right.setOnClickListener(position != items.size() - 1 ? CatalogItemBrowser.this : null);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        bindItem();
    }

    /**
     * Done Button Action
     */
    @Override
    public void done() {
        // The result intent carries no extras.
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    /**
     * Setup the toolbar
     */
    @Override
    public void createToolbar(int menuId) {
        super.createToolbar(menuId);
        getToolbar().applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);
        if (currentItem != null) {
            getToolbar().setTitle(currentItem.name);
        }

        // Built from the starting position; later pages update the subtitle in onPageSelected.
        getToolbar().setSubtitle(itemPosition + 1 + " / " + items.size());
    }

    /**
     * Reset the packing text
     */
    @Override
    public void onClearRequested() {
        // Passing null packing text clears the packing label back to the option's default.
        ActivityLauncher.refreshPriceInfo(this, this, packingView, selectedOption, null, "");
    }

    /**
     * Bind the price and quantity views of the current item
     */
    public final void bindItem() {
        if (currentItem != null) {
            // The item key is parsed as a token to find its cart entry; the entry is null when the
            // item is not in the cart.
            CartItem cartItem = catalogStore.getEntry(Token.parseTokenOrNull(currentItem.key));
            unitOptions = new DetailModel(currentItem.viewState);
            // Views are looked up on every bind. priceView and packingView are stored in fields
            // because the price and unit listeners use them.
            View rootFooter = findViewById(R.id.rootFooterContainer);
            View priceFooter = findViewById(R.id.footerPriceContainer);
            priceView = (EmojiTextView) findViewById(R.id.priceFooterField);
            EmojiTextView mrpField = (EmojiTextView) findViewById(R.id.mrpField);
            EmojiTextView percentOffField = (EmojiTextView) findViewById(R.id.percentOff);
            EmojiTextView changeUnitsView = (EmojiTextView) findViewById(R.id.moreOffersLabel);
            packingView = (EmojiTextView) findViewById(R.id.packingTextView);
            quantity = cartItem != null ? cartItem.quantity : 0;

            // use the price option stored in the cart, else the first one
            ProductPrice itemPrice = cartItem != null ? cartItem.price : null;

            // A cart entry's price is matched back to an option by sale amount and unit. Without
            // one, the first option is used, or null when there are no options.
            if (itemPrice != null) {
                selectedOption = ProductPrice.find(unitOptions.entries,
                        itemPrice.salePrice.getAmount(), itemPrice.salePrice.unit);
            } else {
                selectedOption = unitOptions.entries.isEmpty() ? null : unitOptions.entries.get(0);
            }

            // quantity display
            QuantityView quantityView = (QuantityView) findViewById(R.id.btnQuantity);

            // The quantity view is configured with a step of 1 for the selected option, whether or
            // not editing is enabled below.
            ActivityLauncher.bindQuantityView(quantityView, qtyMode, cartMode, 1, selectedOption);

            // allow updating quantity with plus minus buttons when a selection is allowed
            if (maxSelection > 0) {
                quantityView.setVisibility(View.VISIBLE);
                quantityView.enableCartMode();
                quantityView.setValue(quantity);
                quantityView.setQuantityChangeListener(new QuantityView.QuantityChangeListener() {
                    @Override
                    public boolean canChange() {
                        // Returns true once the store's entry count is at or above maxSelection,
                        // showing the max-reached toast in that case; with maxSelection 2 and 2
                        // entries the result is true.
                        boolean canChange = maxSelection <= App.instance.catalogStore.getEntryCount();

                        if (canChange) {
                            AndroidUtils.showToast(R.string.str_max_selection_reached);
                        }

                        return canChange;
                    }

                    @Override
                    public void onQuantityChanged(QuantityView view, String value, double quantityChangeBy) {

                        // update the existing cart entry or add a new one
                        quantity = quantityChangeBy;
                        // A ProductPrice is built from the selected option, or an empty one when
                        // there is none, and labelled with the packing text currently shown.
                        ProductPrice productPrice = selectedOption == null ? new ProductPrice() : new ProductPrice(selectedOption);
                        productPrice.label = packingView.getText().toString();
                        // The entry is looked up again at change time because an earlier change
                        // may have created it after bindItem ran. An existing entry is updated in
                        // place; otherwise a new one is made from the item's view state.
                        CartItem cartItem = catalogStore.getEntry(Token.parseTokenOrNull(currentItem.key));

                        if (cartItem != null) {
                            cartItem.quantity = quantityChangeBy;
                            cartItem.price = productPrice;
                            catalogStore.putEntry(cartItem);
                        } else {
                            catalogStore.putEntry(new CartItem(currentItem.viewState, quantity, productPrice));
                        }
                    }
                });
            } else {
                // With no selection allowed, the whole footer and the quantity control are hidden.
                rootFooter.setVisibility(View.GONE);
                quantityView.setVisibility(View.GONE);
            }

            // Sale price priority is the cart entry's price first, then the selected option, then
            // an empty string. The list price uses the cart's only when its label is non-empty.
            String salePrice = itemPrice != null ? itemPrice.salePrice.formatLabel() : selectedOption != null ? selectedOption.salePrice.formatLabel() : "";
            String listPrice = itemPrice != null && !TextUtils2.isNullOrEmpty(itemPrice.listPrice.formatLabel()) ? itemPrice.listPrice.formatLabel() : selectedOption != null ? selectedOption.listPrice.formatLabel() : "";

            // More than one option makes the price underlined, coloured and clickable to choose a
            // unit. With one or none, the change-units label is hidden and the click handler
            // removed.
            if (unitOptions.entries.size() > 1) {
                // multiple pricing available, add price label
                priceView.setTextColor(priceView.getResources().getColor(R.color.color_primary));
                priceView.setText(Html.fromHtml("<u>" + salePrice + "</u>"));
                priceFooter.setOnClickListener(new PriceClickListener(this, quantityView));
            } else {
                changeUnitsView.setVisibility(View.GONE);
                priceView.setText(salePrice);
                priceView.setTextColor(priceView.getResources().getColor(R.color.syncapp_text_readonly));
                priceFooter.setOnClickListener(null);
            }

            // show mrp
            if (TextUtils2.isNullOrEmpty(listPrice) || listPrice.equals(salePrice)) {
                mrpField.setVisibility(View.GONE);
                percentOffField.setVisibility(View.GONE);
            } else {
                mrpField.setVisibility(View.VISIBLE);
                mrpField.setText(listPrice);
                mrpField.setPaintFlags(mrpField.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                mrpField.setTextColor(mrpField.getResources().getColor(R.color.syncapp_text_5));
                // The cart's discount is used when positive; otherwise the option's, else 0.
                // Math.round turns 12.5 into 13 and 0.4 into 0, and a result of 0 hides the badge.
                double discountPercentage = itemPrice != null && itemPrice.getDiscount() > 0 ? itemPrice.getDiscount() : selectedOption != null ? selectedOption.getDiscount() : 0;
                long percentOff = Math.round(discountPercentage);

                if (percentOff > 0) {
                    String discountPercent = percentOff + "% Off";
                    percentOffField.setVisibility(View.VISIBLE);
                    percentOffField.setText(discountPercent);
                    percentOffField.setTextColor(percentOffField.getResources().getColor(R.color.syncapp_action_3));
                } else {
                    percentOffField.setVisibility(View.GONE);
                }
            }

            // The packing line shows only when the selected option has a label.
            packingView.setVisibility(selectedOption == null || TextUtils2.isNullOrEmpty(selectedOption.label) ? View.GONE : View.VISIBLE);

            // set default packing value
            String packingText = itemPrice != null ? itemPrice.label : null;
            // A cart entry's stored label takes precedence as the packing text; otherwise null
            // lets refreshPriceInfo use the option's default.
            ActivityLauncher.refreshPriceInfo(this, this, packingView, selectedOption, packingText, "");
        }
    }

    /**
     * Close this activity when the back button is pressed
     */
    @Override
    public void onBackPressed() {
        // Back ends the screen the same way as done, with RESULT_OK.
        done();
    }

    /**
     * Arrow click handler
     */
    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.arrowLeft:
                // Arrows only have listeners when a neighbour exists, so these steps stay within
                // the pager's range.
                pager.setCurrentItem(pager.getCurrentItem() - 1);
                break;
            case R.id.arrowRight:
                pager.setCurrentItem(pager.getCurrentItem() + 1);
                break;
        }
    }

    /**
     * Apply the submitted packing text
     */
    @Override
    public void onSubmit(String packingText) {
        // The submitted text replaces the packing label for the selected option.
        ActivityLauncher.refreshPriceInfo(this, this, packingView, selectedOption, packingText, "");
    }

    /**
     * Handle incoming broadcast
     */
    @Override
    public void onBroadcast(final Intent intent) {
        final String action = intent.getAction();

        if ("RefreshImage".equals(action)) {
            final File file = new File(intent.getStringExtra("fileInfo"));
            // refresh the page that waits for this file
            Integer position = pagerAdapter.fileIndex.remove(file);
            // A file with no recorded page yields index -1.
            int index = position != null ? position.intValue() : -1;
            CatalogPagerController page = pagerAdapter.holders.get(index);

            if (page != null) {
                // The adapter of the nested pager on that page is notified, so the page redraws
                // once its file is available.
                PagerAdapter adapter = page.pager.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Deliver photo result
     */
    @Override
    public void handleActivityResult(final int requestCode, final Intent data) {

        // Request 6709 starts an upload task when the intent yields an image file, and super is
        // not called for that code. Every other code goes to super.
        if (requestCode == 6709) {
            final File image = FileResultHelper.fromIntent(data);

            if (image != null) {
                this.startBusyTask(new ProfilePhotoUploadTask(getActivityId(), image, null));
            }
        } else {
            super.handleActivityResult(requestCode, data);
        }
    }

}
