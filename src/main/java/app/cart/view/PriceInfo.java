package app.cart.view;

import java.io.Serializable;

import app.util.StringUtils;
import app.util.TextUtils2;

/**
 * Price information with the prefixes, suffixes and unit used to display it.
 */
public class PriceInfo implements Serializable {

    private static final String DEFAULT_PRICE = "";
    public final String amount;
    public final String fallbackPrefix;
    public final String fallbackSuffix;
    public final String prefix;
    public final String suffix;
    public final String unit;
    public final int scale;

    public PriceInfo() {
        amount = DEFAULT_PRICE;
        fallbackPrefix = "";
        fallbackSuffix = "";
        prefix = "";
        suffix = "";
        unit = "";
        scale = 0;
    }

    /**
     * Tests whether the amount counts as a single unit.
     * @param amount the amount text
     * @return true if the amount is empty or not greater than one
     */
    public final boolean isUnitAmount(String amount) {
        // Throws NumberFormatException for a non-empty amount that is not a number; formatLabel
        // only reaches this after getNumericValue has parsed the same text.
        return TextUtils2.isNullOrEmpty(amount) || Double.parseDouble(amount) <= 1;
    }

    /**
     * Return this price object as a displayable string.
     * @return an empty string if the price is not positive, the unit if there is no amount,
     * otherwise the prefix and amount followed by a space and the suffix.
     */
    public String formatLabel() {
        // A price that is zero, negative or unparsable produces no label at all, even when a unit
        // is set, because this check comes first.
        if (getNumericValue() <= 0)
            return "";

        String prefix;
        // A unit amount (one or less) uses prefix and suffix; larger amounts use the fallback
        // pair, so "1" and "2" can read differently.
        if (isUnitAmount(this.amount)) {
            prefix = this.prefix != null ? this.prefix : "";
        } else {
            prefix = this.fallbackPrefix != null ? this.fallbackPrefix : "";
        }

        String suffix;
        if (isUnitAmount(this.amount)) {
            // A non-empty unit always replaces the suffix, whichever pair was chosen.
            suffix = !TextUtils2.isNullOrEmpty(this.unit) ? this.unit : this.suffix != null ? this.suffix : "";
        } else {
            suffix = !TextUtils2.isNullOrEmpty(this.unit) ? this.unit : this.fallbackSuffix != null ? this.fallbackSuffix : "";
        }

        // With no amount the label is just the unit; otherwise prefix, amount, a space, then
        // suffix, e.g. "$" + "3" + " " + "kg" gives "$3 kg".
        String amount = TextUtils2.isNullOrEmpty(this.amount) ? this.unit : StringUtils.newBuilder(prefix).append(this.amount)
                .append(" ").append(suffix).toString();
        return TextUtils2.isNullOrEmpty(amount) ? "" : amount;
    }

    public String getAmount() {
        return TextUtils2.isNullOrEmpty(this.amount) ? "" : this.amount;
    }

    /**
     * @return the price as a decimal
     */
    public double getNumericValue() {
        if (TextUtils2.isNullOrEmpty(this.amount))
            return 0;

        double value = 0;
        try {
            value = Double.parseDouble(this.amount);
            // The scale shifts the decimal point: amount "1250" with scale 2 gives 12.5; a
            // negative scale multiplies instead.
            double scale = Math.pow(10, this.scale);
            value = value / scale;
        } catch (NumberFormatException e) {
            // an unparsable amount counts as zero
        }
        return value;
    }

    /**
     * Compares all members of both prices.
     * @param o the object to compare
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match, so a subclass instance never equals a PriceInfo.
        if (o == null || PriceInfo.class != o.getClass()) return false;

        PriceInfo priceInfo = (PriceInfo) o;

        if (scale != priceInfo.scale) return false;
        if (amount != null ? !amount.equals(priceInfo.amount) : priceInfo.amount != null) return false;
        if (fallbackPrefix != null ? !fallbackPrefix.equals(priceInfo.fallbackPrefix) : priceInfo.fallbackPrefix != null)
        return false;
        if (prefix != null ? !prefix.equals(priceInfo.prefix) : priceInfo.prefix != null) return false;
        if (fallbackSuffix != null ? !fallbackSuffix.equals(priceInfo.fallbackSuffix) : priceInfo.fallbackSuffix != null)
            return false;
        if (suffix != null ? !suffix.equals(priceInfo.suffix) : priceInfo.suffix != null) return false;
        return !(unit != null ? !unit.equals(priceInfo.unit) : priceInfo.unit != null);

    }

    /**
     * Hashes the same fields as equals so equal prices share a hash code.
     */
    @Override
    public int hashCode() {
        int result = amount != null ? amount.hashCode() : 0;
        result = 31 * result + (fallbackPrefix != null ? fallbackPrefix.hashCode() : 0);
        result = 31 * result + (prefix != null ? prefix.hashCode() : 0);
        result = 31 * result + (fallbackSuffix != null ? fallbackSuffix.hashCode() : 0);
        result = 31 * result + (suffix != null ? suffix.hashCode() : 0);
        result = 31 * result + (unit != null ? unit.hashCode() : 0);
        result = 31 * result + scale;
        return result;
    }

    /**
     * Create a new instance from all members of this.
     * @return a copy of this object.
     */
    public PriceInfo copy() {
        // Strings are immutable, so sharing them between the copy and this object is enough.
        return new PriceInfo(amount, fallbackPrefix, fallbackSuffix, prefix, suffix, unit, scale);
    }

    public PriceInfo(String amount, String fallbackPrefix, String fallbackSuffix, String prefix,
                     String suffix, String unit, int scale) {
        this.amount = amount;
        this.fallbackPrefix = fallbackPrefix;
        this.fallbackSuffix = fallbackSuffix;
        this.prefix = prefix;
        this.suffix = suffix;
        this.unit = unit;
        this.scale = scale;
    }
}
