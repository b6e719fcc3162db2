/*
 * Holds one price option of a product: a sale and a list PriceInfo plus numeric and flag fields.
 * Instances come from the Builder, which uses the list price when the sale price is missing and
 * returns null when nothing is set. equals and hashCode cover every field, find picks the option
 * matching a sale amount and unit, and getDiscount derives a percentage from the numeric values.
 */
package app.cart.view;

import app.util.TextUtils2;
import app.util.Utils;

import java.io.Serializable;
import java.util.List;

public class ProductPrice implements Serializable {
    public final PriceInfo salePrice, listPrice;
    public final double weight, priceLimit, scale;
    public final int stock;
    public final String code;
    public String label;
    public final boolean featured;
    public final long validUntil;

    /**
     * The defaults are empty price infos, priceLimit at Double.MAX_VALUE, scale 1, empty strings
     * and validUntil -1, so isUnlimited is false.
     */
    public ProductPrice() {
        salePrice = new PriceInfo();
        listPrice = new PriceInfo();
        weight = 0.0;
        priceLimit = Double.MAX_VALUE;
        scale = 1.0;
        stock = 0;
        label = "";
        code = "";
        featured = false;
        validUntil = -1;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        ProductPrice that = (ProductPrice) obj;

        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // the doubleToLongBits hashing below.
        if (Double.compare(that.weight, weight) != 0) return false;
        if (Double.compare(that.priceLimit, priceLimit) != 0) return false;
        if (Double.compare(that.scale, scale) != 0) return false;
        if (stock != that.stock) return false;
        if (featured != that.featured) return false;
        if (validUntil != that.validUntil) return false;
        if (salePrice != null ? !salePrice.equals(that.salePrice) : that.salePrice != null)
            return false;
        if (listPrice != null ? !listPrice.equals(that.listPrice) : that.listPrice != null)
            return false;
        if (code != null ? !code.equals(that.code) : that.code != null) return false;
        return label != null ? label.equals(that.label) : that.label == null;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // Uses the same fields as equals and folds each 64-bit value into an int by xoring its
        // high and low halves.
        result = salePrice != null ? salePrice.hashCode() : 0;
        result = 31 * result + (listPrice != null ? listPrice.hashCode() : 0);
        temp = Double.doubleToLongBits(weight);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(priceLimit);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(scale);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + stock;
        result = 31 * result + (code != null ? code.hashCode() : 0);
        result = 31 * result + (featured ? 1 : 0);
        result = 31 * result + (int) (validUntil ^ (validUntil >>> 32));
        result = 31 * result + (label != null ? label.hashCode() : 0);
        return result;
    }

    public ProductPrice(Builder builder) {
        // The names cross over: weight takes the builder's saleValue, priceLimit takes listValue
        // and scale takes the builder's weight.
        weight = builder.saleValue;
        priceLimit = builder.listValue;
        scale = builder.weight;
        stock = builder.stock;
        label = builder.label;
        code = builder.code;
        featured = builder.featured;
        validUntil = builder.validUntil;

        // Move mrp and price values into place
        salePrice = new PriceInfo(builder.saleAmount,
                builder.saleCurrency, builder.saleLabel, builder.saleRaw,
                builder.saleDisplay, builder.sku, builder.position);
        // Both PriceInfo objects share the builder's sku and position.
        listPrice = new PriceInfo(builder.listAmount,
                builder.listCurrency, builder.listLabel, builder.listRaw,
                builder.listDisplay, builder.sku, builder.position);
    }

    /**
     * Returns the first node whose sale amount equals code and whose unit equals unit. The second
     * check lets a missing unit on both sides match whether it is null or empty. Returns null for
     * a null or empty list, or when no node matches.
     */
    public static ProductPrice find(List<ProductPrice> nodes, String code, String unit) {
        if (nodes != null && !nodes.isEmpty()) {
            for (ProductPrice node : nodes) {
                if (node.salePrice != null && Utils.equalsSafe((Object) node.salePrice.getAmount(),
                        (Object) code) && Utils.equalsSafe((Object) node.salePrice.unit, (Object) unit)) {
                    return node;
                }
                else if (node.salePrice != null && Utils.equalsSafe((Object) node.salePrice.getAmount(),
                        (Object) code) && TextUtils2.isNullOrEmpty(node.salePrice.unit) && TextUtils2.isNullOrEmpty(unit)) {
                    return node;
                }
            }
        }
        return null;
    }

    public static class Builder {
        public String label;
        public String saleAmount, listAmount;
        public double weight, listValue, saleValue;
        public int stock;
        public boolean featured;
        public String sku;
        public String saleDisplay, listDisplay, saleCurrency, listCurrency;
        public String saleLabel, listLabel;
        public String code;
        public int position;
        public String saleRaw, listRaw;
        public long validUntil = -1;

        public ProductPrice build() {

            // With no sale amount, the list amount, currency and label are copied in, but the raw
            // and display strings are not.
            if (TextUtils2.isNullOrEmpty(saleAmount)) {
                saleAmount = listAmount;
                saleCurrency = listCurrency;
                saleLabel = listLabel;
            }
            // Returns null only when no amount, sku, featured flag, positive value or non-negative
            // validUntil is present. A NaN or non-positive value counts as unset.
            return TextUtils2.isNullOrEmpty(saleAmount) && !featured && TextUtils2.isNullOrEmpty(sku)
                    && TextUtils2.isNullOrEmpty(listAmount) && !(listValue > 0.0) && !(saleValue > 0.0)
                    && validUntil < 0 ? null : new ProductPrice(this);
        }
    }

    /**
     * Percent off the list price, from the numeric sale value and list value. When the division
     * is non-finite, for example with a list value of 0, the discount is 0.
     */
    public Double getDiscount() {
        // For example, numeric values of 75 for the sale price and 100 for the list price give 100
        // - 75 = 25.
        Double discount = 0.0;
        if (salePrice != null && listPrice != null) {
            discount = 100 - (salePrice.getNumericValue() /
                    listPrice.getNumericValue() * 100);
            if (discount.isNaN() || discount.isInfinite()) {
                discount = 0.0;
            }
        }
        return discount;
    }

    /**
     * A validUntil of 0 or the featured flag makes the option unlimited, but the default of -1
     * does not.
     */
    public boolean isUnlimited() {
        return validUntil == 0 || featured;
    }

    public ProductPrice(ProductPrice source) {
        // The PriceInfo objects are copied through copy(), while the strings are shared because
        // they are immutable.
        this.salePrice = source.salePrice.copy();
        this.listPrice = source.listPrice.copy();
        this.weight = source.weight;
        this.priceLimit = source.priceLimit;
        this.scale = source.scale;
        this.stock = source.stock;
        this.code = source.code;
        this.label = source.label;
        this.featured = source.featured;
        this.validUntil = source.validUntil;
    }

    public ProductPrice copy() {
        return new ProductPrice(this);
    }
}
