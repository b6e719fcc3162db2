/*
 * Checks how cart totals add up across items and how the catalog store treats quantities. The
 * price helper builds a sale price in "$" from an amount string.
 */
package app.cart.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.token.Token;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CartTotalsTest {

    static ProductPrice price(String amount) {
        ProductPrice.Builder builder = new ProductPrice.Builder();
        builder.saleAmount = amount;
        builder.saleCurrency = "$";
        return builder.build();
    }

    @Test
    public void totalSumsPriceTimesQuantityAtTheWidestScale() {
        CartItem a = new CartItem(Token.parseTokenOrNull("u1"), 2, price("12.50"), null);
        CartItem b = new CartItem(Token.parseTokenOrNull("u2"), 3, price("1"), null);
        assertEquals("$28.00", CartItem.formatTotal(Arrays.asList(a, b)));
        assertEquals("", CartItem.formatTotal(Arrays.asList(new CartItem(Token.parseTokenOrNull("u3"), 0, price("5"), null))));
    }

    @Test
    public void storeKeepsOnlyPositiveQuantities() {
        // A zero quantity is not stored at all, while a fractional one such as 1.5 is kept.
        CatalogStore store = new CatalogStore();
        Token id = Token.parseTokenOrNull("u1");
        store.putEntry(new CartItem(id, 0, price("5"), null));
        assertNull(store.getEntry(id));
        store.putEntry(new CartItem(id, 1.5, price("5"), null));
        assertEquals(1, store.getEntryCount());
    }
}
