/*
 * Drives the cart summary bar of a catalog screen: it reads the shared catalog store from
 * SyncService, shows the entry count and formatted total, and opens CartBrowser with the current
 * entries when the bar is tapped. removeItem takes an entry out of the store, sets dirty, calls
 * host.onStop() and then refreshes the bar through updateSummary, which also toggles the toolbar's
 * done action while dirty is set.
 */
package app.cart.view;

import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.ActionToolbar;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.util.TextUtils2;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;
import com.lorvalix.view.selector.catalog.cart.CartBrowser;

import java.util.ArrayList;
import java.util.List;

public class CartSummary {
    /**
     * The catalog mode; the summary bar is only updated when this is non-empty, and it is passed
     * to CartBrowser as singleQtyMode.
     */
    public String categoryMode = null;
    /**
     * Set by removeItem; while true, updateSummary shows the done action whenever the cart has
     * entries.
     */
    public boolean dirty = false;
    public CatalogStore cart;
    public View summaryView;
    public final CatalogPresenter host;
    public final int flags;

    public CartSummary(CatalogPresenter host, int flags, String catalogMode) {
        this.host = host;
        this.flags = flags;
        this.categoryMode = catalogMode;
        this.cart = SyncService.INSTANCE.catalogStore;
        // configure summary behaviour
        this.summaryView = host.rootView.findViewById(R.id.cartSummaryContainer);
        this.summaryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open the cart browser with the current selection
                List<CartItem> selectedEntries = cart.getEntries();
                ActionBarActivityBase activity = host.browser;
                String singleQtyMode = catalogMode;
                String defaultSorter = host.rootLevel().getDefaultSort().leafSortOrder; // default display sort
                Intent selIntent = new Intent(activity, CartBrowser.class);
                ActivityLauncher.putEncodedUserExtra(selIntent, "EvraLioId", (Token) null);
                ActivityLauncher.putEncodedUserExtra(selIntent, "ChatId", (Token) null);
                selIntent.putExtra("singleQtyMode", singleQtyMode);
                selIntent.putExtra("categoryLeafCartMode", defaultSorter);
                // Entries are copied into an ArrayList because this extra takes one; each CartItem
                // is written through its Parcelable layout.
                selIntent.putParcelableArrayListExtra("Selection", new ArrayList<CartItem>(selectedEntries));
                // The result comes back to the host activity's onActivityResult under request code
                // 1073.
                activity.startActivityForResult(selIntent, 1073);
            }
        });
    }

    /**
     * Remove the item from the cart if it is found else do nothing.
     * @param item the cart item representation, either in cart or not.
     */
    public void removeItem(CatalogItem item) {
        Token itemId = Token.parseTokenOrNull(item.key);
        // Items are looked up by the token parsed from the catalog key; an item not in the cart
        // leaves the store, toolbar and view untouched.
        CartItem remove = cart.entries.get(itemId);
        if (remove != null) {
            dirty = true;
            cart.entries.remove(itemId);
            host.onStop();
            updateSummary();
        }
    }

    public void updateSummary() {
        int numItems = cart.getEntryCount();

        // Toolbar state only changes once something was removed; the done action is visible only
        // while the cart still has entries.
        if (this.dirty) {
            // set toolbar state
            ActionToolbar toolbar = host.browser.getToolbar();

            if (toolbar != null) {
                toolbar.setMenuItemVisible(R.id.menu_done, this.dirty && numItems > 0);
                toolbar.setMainActionIcon(R.drawable.ic_done_circle_32, this.dirty && numItems > 0);
            }

        }

        // show/hide cart contents summary
        if (!TextUtils2.isNullOrEmpty(this.categoryMode)) {
            if(numItems == 0) {
                this.summaryView.setVisibility(View.GONE);
            } else {
                int size = cart.getEntries().size();

                if (size > 0) {
                    this.summaryView.setVisibility(View.VISIBLE);

                    TextView summaryText = (EmojiTextView) this.summaryView.findViewById(R.id.cartSummary);
                    Resources resources = SyncService.INSTANCE.context.getResources();
                    // The singular string is used for exactly one entry and the plural otherwise,
                    // so 3 entries give "3 " followed by the plural string.
                    summaryText.setText(String.format("%d %s", size, resources.getString(size > 1 ? R.string.str_items_cart_msg : R.string.str_item_cart_msg)));

                    TextView summaryPrice = (EmojiTextView) this.summaryView.findViewById(R.id.cartTotal);
                    TextView summaryPriceLabel = (EmojiTextView) this.summaryView.findViewById(R.id.labelSubTotal);

                    String summaryTotal = CartItem.formatTotal(this.cart.getEntries());
                    // formatTotal returns an empty string when the summed total is not positive,
                    // which hides both the amount and its label.
                    if (!TextUtils2.isNullOrEmpty(summaryTotal)) {
                        summaryPrice.setVisibility(View.VISIBLE);
                        summaryPriceLabel.setVisibility(View.VISIBLE);
                        summaryPrice.setText(summaryTotal);
                    } else {
                        summaryPrice.setVisibility(View.GONE);
                        summaryPriceLabel.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
}
