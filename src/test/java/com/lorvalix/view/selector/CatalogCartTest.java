/*
 * Robolectric tests of the catalog and cart screens. CartBrowser is built directly from a
 * parcelable list of CartItems made by item(); the market tests go through openMarket instead,
 * which loads the market catalog into a loopback server, signs in and follows MainActivity's
 * launch to CatalogBrowser. Tests that start a server sign out and stop it in a finally block, and
 * after each test the shared CatalogStore entries are cleared. The last test checks that two
 * parses of the same catalog JSON compare equal in a set.
 */
package com.lorvalix.view.selector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import app.cart.ui.CartItemViewHolder;
import app.cart.view.CartItem;
import app.cart.view.CatalogAdapter;
import app.cart.view.CatalogItem;
import app.cart.view.CatalogStore;
import app.cart.view.ProductPrice;
import app.library.tree.SearchableItem;
import app.menu.Product;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.base.comps.QuantityView;
import com.lorvalix.view.main.MainActivity;
import com.lorvalix.view.selector.catalog.CatalogBrowser;
import com.lorvalix.view.selector.catalog.CatalogItemBrowser;
import com.lorvalix.view.selector.catalog.cart.CartBrowser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import server.LoopbackServer;
import server.ServerHarness;

@RunWith(RobolectricTestRunner.class)
public class CatalogCartTest {

    @Before
    public void freshInstall() {
        ActivityLauncher.clearCaches();
    }

    @After
    public void emptyTheCart() {
        // The store is shared and outlives the test: a form opened later would take this cart as its own.
        CatalogStore.getInstance().entries.clear();
    }

    /**
     * Builds a cart line from a token parsed from the id, a quantity, and a sale amount in "$";
     * the last constructor argument is null.
     */
    static CartItem item(String id, double quantity, String amount) {
        ProductPrice.Builder builder = new ProductPrice.Builder();
        builder.saleAmount = amount;
        builder.saleCurrency = "$";
        return new CartItem(Token.parseTokenOrNull(id), quantity, builder.build(), null);
    }

    @Test
    public void cartReviewUpdatesTheTotalAndDropsEmptiedItemsOnDone() {
        ArrayList<CartItem> cart = new ArrayList<>();
        cart.add(item("u1", 2, "12.50"));
        cart.add(item("u2", 1, "3"));
        CartBrowser screen = Robolectric.buildActivity(CartBrowser.class,
                new Intent().putParcelableArrayListExtra("Selection", cart)).setup().get();
        // 2 × 12.50 + 1 × 3 = 28.00.
        assertEquals("$28.00", screen.totalText.getText().toString());

        RecyclerView list = screen.mainList;
        // The list needs a measure and layout pass before it has view holders to look up.
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 360, 2000);
        ((CartItemViewHolder) list.findViewHolderForAdapterPosition(1)).quantityView.decrementButton.performClick();
        assertEquals("$25.00", screen.totalText.getText().toString());
        // done() puts the result intent that is read below.
        screen.done();

        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(1, result.getIntExtra("Status", -1));
        ArrayList<CartItem> kept = result.getParcelableArrayListExtra("Selection");
        // Only u1 is kept, because u2 was brought down to zero.
        assertEquals(1, kept.size());
        assertEquals(Token.parseTokenOrNull("u1"), kept.get(0).itemId);
    }

    /** Signs in, follows the market's catalog as a form's catalog cell asks for it (with a cart) and opens it. */
    static ActivityController<CatalogBrowser> openMarket(LoopbackServer server, long phone, int maxSelection) throws Exception {
        // The catalog is loaded into the server before the number is registered and the user signs
        // in.
        server.loadCatalog(new File("stubs/catalog/market.json"));
        ServerHarness.register(server, 44, phone);
        ServerHarness.signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ActivityLauncher.permissionsFor(1));
        ActivityLauncher.getPrefStore().putBoolean2("PrefRegUserDetail", true);
        ActivityLauncher.getFavoriteCache().putStringCommit("Name", "Asha");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Launched by main's activity id for the MARKET entry, with maxSelection passed in the
        // extras as a form's catalog cell would pass it.
        ActivityLauncher.executeWithExtras(main.getActivityId(), LoopbackServer.MARKET, null, null,
                new Intent().putExtra("maxSelection", maxSelection));
        // Peeks without consuming, so the next line still gets the started intent.
        ServerHarness.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent catalog = shadowOf(main).getNextStartedActivity();
        assertEquals(CatalogBrowser.class.getName(), catalog.getComponent().getClassName());
        return Robolectric.buildActivity(CatalogBrowser.class, catalog).setup();
    }

    @Test
    public void searchAtTheCatalogTopFindsItemsOfEveryCategory() throws Exception {
        LoopbackServer server = ServerHarness.start();
        try {
            CatalogBrowser browser = openMarket(server, 7700900042L, 5).get();
            browser.getToolbar().getMenu().performIdentifierAction(R.id.menu_search, 0);
            // "rr" entered at the top level matches only Carrot, which sits in the vegetables
            // category, so the search is not limited to the category open at the time.
            browser.onSearchQueryChanged("rr");
            ServerHarness.await(() -> browser.controller.listFragment.presenter.getItemCount() == 1);
            CatalogAdapter shown = browser.controller.listFragment.presenter;
            // The shown entry wraps a SearchableItem, whose item is the CatalogItem.
            assertEquals("Carrot", ((CatalogItem) ((SearchableItem) shown.dataSource.getItem(0)).item).name);
        } finally {
            ServerHarness.signOut(SyncService.INSTANCE.syncChatClient);
            ServerHarness.stop(server);
        }
    }

    @Test
    public void marketCatalogPicksACategorySearchesSortsAndFillsTheCart() throws Exception {
        LoopbackServer server = ServerHarness.start();
        try {
            ActivityController<CatalogBrowser> browserScreen = openMarket(server, 7700900041L, 5);
            CatalogBrowser browser = browserScreen.get();
            assertEquals("Fresh market", browser.controller.peekLevel().name);
            // The root lists two category keys, which the next line sees as two items.
            assertEquals(Arrays.asList("1fruit", "1vegetables"), browser.controller.peekLevel().childList.keys);
            assertEquals(2, browser.controller.listFragment.presenter.getItemCount());

            // Fruit: its items come from the channel's posts of that category.
            browser.controller.openItem((CatalogItem) browser.controller.peekLevel().childList.get(0), false);
            // Opening a category pushes a new level, so the wait ends once the top level is no
            // longer the root.
            ServerHarness.await(() -> browser.controller.peekLevel() != browser.controller.rootLevel());
            assertEquals(3, browser.controller.peekLevel().childList.size());

            // Search "pl" keeps Apple and Plum; sorting Z to A puts Plum first.
            browser.onSearchQueryChanged("pl");
            browser.setSortOrder("nameZA");
            // Advances the main looper clock by one second, so any search or sort work posted with
            // a delay runs before the count is read.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            CatalogAdapter shown = browser.controller.listFragment.presenter;
            assertEquals(2, shown.getItemCount());
            CatalogItem plum = (CatalogItem) ((SearchableItem) shown.dataSource.getItem(0)).item;
            assertEquals("Plum", plum.name);

            // The item: add two kilos to the cart; the cart shows the total.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ActivityLauncher.permissionsFor(1028));
            browser.controller.openItem(plum, false);
            ActivityController<CatalogItemBrowser> detail = Robolectric.buildActivity(CatalogItemBrowser.class,
                    shadowOf(browser).getNextStartedActivity()).setup();
            assertEquals("4.20 kg", detail.get().priceView.getText().toString());
            QuantityView quantity = detail.get().findViewById(R.id.btnQuantity);
            quantity.incrementButton.performClick();
            quantity.incrementButton.performClick();
            detail.get().done();
            detail.pause().stop().destroy();
            browser.controller.selectionConfig.summaryView.performClick();
            ActivityController<CartBrowser> cart = Robolectric.buildActivity(CartBrowser.class,
                    shadowOf(browser).getNextStartedActivity()).setup();
            // Two increments of an item priced at 4.20 give 2 × 4.20 = 8.40.
            assertEquals("8.40", cart.get().totalText.getText().toString());
            cart.pause().stop().destroy();
            // The detail, the cart and the browser are each destroyed through their lifecycle.
            browserScreen.pause().stop().destroy();
        } finally {
            ServerHarness.signOut(SyncService.INSTANCE.syncChatClient);
            ServerHarness.stop(server);
        }
    }

    @Test
    public void atTheSelectionLimitThePickedItemsQuantityStillChanges() throws Exception {
        LoopbackServer server = ServerHarness.start();
        try {
            // A maxSelection of 1 makes a single picked item the limit.
            CatalogBrowser browser = openMarket(server, 7700900043L, 1).get();
            browser.controller.openItem((CatalogItem) browser.controller.peekLevel().childList.get(0), false);
            ServerHarness.await(() -> browser.controller.peekLevel() != browser.controller.rootLevel());
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ActivityLauncher.permissionsFor(1028));
            browser.controller.openItem((CatalogItem) browser.controller.peekLevel().childList.get(0), false);
            CatalogItemBrowser detail = Robolectric.buildActivity(CatalogItemBrowser.class,
                    shadowOf(browser).getNextStartedActivity()).setup().get();
            QuantityView quantity = detail.findViewById(R.id.btnQuantity);
            quantity.incrementButton.performClick();
            quantity.incrementButton.performClick();
            // The limit of one item does not cap that item's quantity: two taps give exactly 2.0.
            assertEquals(2.0, detail.catalogStore.getEntries().get(0).quantity, 0);
        } finally {
            ServerHarness.signOut(SyncService.INSTANCE.syncChatClient);
            ServerHarness.stop(server);
        }
    }

    @Test
    public void aCatalogReadTwiceCountsOnceInASet() {
        String market = "{\"title\":\"Fresh market\",\"span\":2,\"leafOpenDetail\":true,\"children\":[{\"title\":\"Fruit\",\"catId\":\"1fruit\"}]}";
        // The set keeps one element, so the two parses must be equal and give the same hash code.
        assertEquals(1, new HashSet<>(Arrays.asList(Product.parse(market), Product.parse(market))).size());
    }
}
