/*
 * Each constant is both a named sort choice and a Comparator over SearchableItem. compare picks
 * the rule for this constant and reads the timestamp, label and first price from the wrapped
 * CatalogItem. fromKey maps stored or passed-back text to a constant and falls back to NATURAL.
 */
package app.sort.dialog;

import app.cart.view.CatalogItem;
import app.cart.view.ProductPrice;
import app.library.tree.SearchableItem;
import app.util.Utils;

import java.util.Comparator;
import java.util.List;

/**
 * Orders of a catalog list. key is the code stored in a level's sort settings and passed back by
 * the sort dialog; NATURAL keeps the list as it came.
 */
public enum SortOrder implements Comparator<SearchableItem> {
    NATURAL("natural"),
    NEWEST_FIRST("newest"),
    OLDEST_FIRST("oldest"),
    NAME_A_Z("nameAZ"),
    NAME_Z_A("nameZA"),
    PRICE_LOW_HIGH("priceLowHigh"),
    PRICE_HIGH_LOW("priceHighLow"),
    COMPANY_A_Z("companyAZ"),
    COMPANY_Z_A("companyZA");

    public final String key;
    public final String value;

    SortOrder(String key) {
        this.key = key;
        // value always equals key.
        this.value = key;
    }

    /**
     * The order with this key or name, ignoring case; NATURAL for null or unknown text.
     */
    public static SortOrder fromKey(String key) {
        if (key != null) {
            for (SortOrder order : values()) {
                // The input is trimmed and matched against the key or the constant name, so "
                // nameaz " and "NAME_A_Z" both give NAME_A_Z.
                if (order.key.equalsIgnoreCase(key.trim()) || order.name().equalsIgnoreCase(key.trim())) {
                    return order;
                }
            }
        }
        return NATURAL;
    }

    public static SortOrder fromCode(String code) {
        return fromKey(code);
    }

    @Override
    public String toString() {
        return key;
    }

    @Override
    public int compare(SearchableItem a, SearchableItem b) {
        switch (this) {
            case NEWEST_FIRST:
                // The arguments are swapped relative to OLDEST_FIRST so larger timestamps come
                // first; items that are not catalog items have a null timestamp, which is ordered
                // as Utils.compareNullable decides.
                return Utils.compareNullable(timestampOf(b), timestampOf(a));
            case OLDEST_FIRST:
                return Utils.compareNullable(timestampOf(a), timestampOf(b));
            case NAME_A_Z:
                return Utils.compareStringsIgnoreCase(a.label, b.label);
            case NAME_Z_A:
                return Utils.compareStringsIgnoreCase(b.label, a.label);
            case PRICE_LOW_HIGH:
                return Double.compare(priceOf(a), priceOf(b));
            case PRICE_HIGH_LOW:
                return Double.compare(priceOf(b), priceOf(a));
            case COMPANY_A_Z:
                return Utils.compareStringsIgnoreCase(companyOf(a), companyOf(b));
            case COMPANY_Z_A:
                return Utils.compareStringsIgnoreCase(companyOf(b), companyOf(a));
            // NATURAL compares every pair as equal, so a stable sort such as List.sort keeps the
            // incoming order.
            default:
                return 0;
        }
    }

    static Long timestampOf(SearchableItem item) {
        return item.item instanceof CatalogItem ? ((CatalogItem) item.item).timestamp : null;
    }

    static String companyOf(SearchableItem item) {
        // The company orders sort on the catalog item's label.
        return item.item instanceof CatalogItem ? ((CatalogItem) item.item).label : null;
    }

    /**
     * The sale amount of the item's first price; items without one sort as 0.
     */
    static double priceOf(SearchableItem item) {
        if (item.item instanceof CatalogItem) {
            List<?> prices = ((CatalogItem) item.item).nodes;
            Object first = prices == null || prices.isEmpty() ? null : prices.get(0);
            if (first instanceof ProductPrice && ((ProductPrice) first).salePrice != null) {
                try {
                    // Everything except digits, dot and minus is stripped, so "$1,299.50" becomes
                    // "1299.50" and parses to 1299.5. Text left empty or unparseable, or a null
                    // amount, lands in the catch and gives 0.
                    return Double.parseDouble(((ProductPrice) first).salePrice.amount.replaceAll("[^0-9.\\-]", ""));
                } catch (RuntimeException e) {
                    return 0;
                }
            }
        }
        return 0;
    }
}
