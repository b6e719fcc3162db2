package com.lorvalix.view.selector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import app.cart.ui.CartItemViewHolder;
import app.cart.view.CartItem;
import app.cart.view.ProductPrice;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.view.main.MainActivity;
import com.lorvalix.view.selector.catalog.CatalogBrowser;
import com.lorvalix.view.selector.catalog.cart.CartBrowser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.LoopbackServer;
import server.ServerHarness;

@RunWith(RobolectricTestRunner.class)
public class CatalogCartTest {

    @Before
    public void freshInstall() {
        ActivityLauncher.clearCaches();
    }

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
        assertEquals("$28.00", screen.totalText.getText().toString());

        RecyclerView list = screen.mainList;
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 360, 2000);
        ((CartItemViewHolder) list.findViewHolderForAdapterPosition(1)).quantityView.decrementButton.performClick();
        assertEquals("$25.00", screen.totalText.getText().toString());
        screen.done();

        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(1, result.getIntExtra("Status", -1));
        ArrayList<CartItem> kept = result.getParcelableArrayListExtra("Selection");
        assertEquals(1, kept.size());
        assertEquals(Token.parseTokenOrNull("u1"), kept.get(0).itemId);
    }

    @Test
    public void catalogFromTheServerOpensOnItsCategories() throws Exception {
        LoopbackServer server = ServerHarness.start();
        try {
            server.loadCatalog(new File("stubs/catalog/market.json"));
            ServerHarness.register(server, 44, 7700900041L);
            ServerHarness.signIn();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ActivityLauncher.permissionsFor(1));
            ActivityLauncher.getPrefStore().putBoolean2("PrefRegUserDetail", true);
            ActivityLauncher.getFavoriteCache().putStringCommit("Name", "Asha");
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // A shop group's catalog, asked for as the main screen does for a tapped group.
            ActivityLauncher.executeWithExtras(main.getActivityId(), Token.parseTokenOrNull("1shop"), null, null, new Intent());
            ServerHarness.await(() -> shadowOf(main).peekNextStartedActivity() != null);
            Intent catalog = shadowOf(main).getNextStartedActivity();
            assertEquals(CatalogBrowser.class.getName(), catalog.getComponent().getClassName());

            CatalogBrowser browser = Robolectric.buildActivity(CatalogBrowser.class, catalog).setup().get();
            assertEquals("Fresh market", browser.controller.peekLevel().name);
            assertEquals(Arrays.asList("1fruit", "1vegetables"), browser.controller.peekLevel().childList.keys);
            assertEquals(2, browser.controller.listFragment.presenter.getItemCount());
        } finally {
            ServerHarness.stop(server);
        }
    }
}
