/*
 * Holds named sets of lowercased alternative column labels and tests a key against them without
 * regard to case. Each set is a LinkedHashSet built once into a public static constant when the
 * class loads. hasAlias checks one set, isKnownField checks a key against thirteen of the sets,
 * and merge unions several sets into a new instance in argument order.
 */
package app.aliases;

import java.util.LinkedHashSet;
import java.util.Set;

public class ColumnAliases {

    /**
     * "name" also appears in personAliases, so a header "Name" matches both sets.
     */
    public static final ColumnAliases nameAliases = new ColumnAliases("name", "title", "item name", "shop name", "dealer name", "model", "site name", "model name", "party name", "customer name");
    public static final ColumnAliases priceAliases = new ColumnAliases("price", "cost", "amount", "rate", "sale price", "item price", "item cost");
    public static final ColumnAliases descriptionAliases = new ColumnAliases("desc", "description", "subtitle", "sub title", "detail");
    public static final ColumnAliases minAliases = new ColumnAliases("min", "min qty", "minimum", "minqty");
    public static final ColumnAliases maxAliases = new ColumnAliases("max", "max qty", "maximum", "maxqty");
    public static final ColumnAliases stepAliases = new ColumnAliases("step", "qty step", "qtystep");
    public static final ColumnAliases uomAliases = new ColumnAliases("uom");
    public static final ColumnAliases packingAliases = new ColumnAliases("packing", "packaging");
    public static final ColumnAliases customPackingAliases = new ColumnAliases("custom packing", "custom packaging");
    public static final ColumnAliases mrpAliases = new ColumnAliases("mrp", "m.r.p.", "mrp.", "msrp");
    public static final ColumnAliases outOfStockAliases = new ColumnAliases("is sold out", "sold out", "is out of stock", "out of stock");
    public static final ColumnAliases companyAliases = new ColumnAliases("company", "company name", "brand");
    /**
     * "person" is listed twice; the set keeps a single copy at its first position.
     */
    public static final ColumnAliases personAliases = new ColumnAliases("name", "contact", "person", "employee", "user", "client", "person", "peer", "member", "customer", "party", "referral name");
    public static final ColumnAliases quantityAliases = new ColumnAliases("qty", "qty.", "order qty", "order qty.", "order quantity", "quantity", "quantities", "volume");
    public static final ColumnAliases sortOrderAliases = new ColumnAliases("sort order", "sortorder", "sort index");

    static {
        // these alias sets are built but never stored
        new ColumnAliases("owner", "creator", "assigned to");
        new ColumnAliases("true", "yes", "1", "1.0");
    }

    public static final ColumnAliases addressAliases = new ColumnAliases("address", "address 1", "address 2", "area", "state", "country");

    /**
     * Entries added by the constructor are lowercase, and hasAlias lowercases only its argument.
     * Any value added straight into this public set must already be lowercase, or it will never
     * match.
     */
    public Set<String> aliases;

    /**
     * With no values this gives an empty set, which is what merge starts from. A null value throws
     * NullPointerException at toLowerCase.
     */
    public ColumnAliases (String... values) {
        this.aliases = new LinkedHashSet<>(values.length);
        for(String value : values) {
            this.aliases.add(value.toLowerCase());
        }
    }

    /**
     * The argument is lowercased with the default locale but not trimmed, so " price" does not
     * match priceAliases.
     */
    public boolean hasAlias(String alias) {
        return aliases.contains(alias.toLowerCase());
    }

    /**
     * The result is a new instance, so the inputs are not changed. Order follows first appearance:
     * merging ("min", "minimum") with ("minimum", "max") gives min, minimum, max.
     */
    public static ColumnAliases merge(ColumnAliases... aliases) {
        ColumnAliases parent = new ColumnAliases();
        for(ColumnAliases item : aliases) {
            parent.aliases.addAll(item.aliases);
        }
        return parent;
    }

    /**
     * personAliases, addressAliases and sortOrderAliases are not checked here, yet "Name" still
     * returns true because it is in nameAliases. A null key throws NullPointerException.
     */
    public static boolean isKnownField(String key) {
        return
            priceAliases.aliases.contains(key.toLowerCase()) ||
            nameAliases.aliases.contains(key.toLowerCase()) ||
            descriptionAliases.aliases.contains(key.toLowerCase()) ||
            minAliases.aliases.contains(key.toLowerCase()) ||
            maxAliases.aliases.contains(key.toLowerCase()) ||
            stepAliases.aliases.contains(key.toLowerCase()) ||
            uomAliases.aliases.contains(key.toLowerCase()) ||
            packingAliases.aliases.contains(key.toLowerCase()) ||
            customPackingAliases.aliases.contains(key.toLowerCase()) ||
            mrpAliases.aliases.contains(key.toLowerCase()) ||
            outOfStockAliases.aliases.contains(key.toLowerCase()) ||
            companyAliases.aliases.contains(key.toLowerCase()) ||
            quantityAliases.aliases.contains(key.toLowerCase())
        ;
    }
}
