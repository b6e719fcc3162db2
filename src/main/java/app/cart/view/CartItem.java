/*
 * Builds a cart entry from an optional document, a quantity, a price and string attributes, and
 * reads display text and attachment files out of the document once, at construction. The document
 * is cast to PollState and its record to Template; each division's RecordValue choice is searched
 * for alias-matched columns for title, subtitle and priceText, and its type "13" fields are
 * resolved through the attachment cache. formatTotal sums price times quantity over many items
 * into one string. Items travel as Parcelables; reading runs the full constructor again, so the
 * derived fields are rebuilt from the restored document.
 */
package app.cart.view;

import android.os.Parcel;
import android.os.Parcelable;

import app.aliases.ColumnAliases;
import app.binary.PacketBuilder;
import app.form.field.BaseField;
import app.form.field.FieldList;
import app.form.field.FieldValue;
import app.form.field.RecordValue;
import app.form.logic.Template;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.sync2.SyncService;
import app.util.StringUtils;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.util.ByteStringMap;
import app.util.TextUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A cart entry with its document, quantity, price and attributes.
 **/
public class CartItem implements Parcelable {

    /**
     * Display fields set once by findAttribute: title from the name aliases, subtitle from the
     * description aliases and priceText from the company aliases; each is a non-null string, empty
     * when nothing matches or there is no document.
     */
    public final String title;
    public final String priceText;
    public final String subtitle;
    /**
     * Cache files resolved from type "13" fields, in division and field order; an immutable empty
     * list when there is no document.
     */
    public final List<File> files;

    /** the selection key of the basket element */
    public final Token itemId;

    /** the underlying ledger document linked to this item */
    public final PollStateView document;

    /**
     * A double, so fractional quantities are allowed; formatTotal multiplies it by the sale price
     * amount.
     */
    public double quantity = 0;


    /** this is the applicable price sale price */
    public ProductPrice price;

    /**
     * Attributes attached to this item.
     */
    public final Map<String, String> attributes;

    /** return the currency prefix symbol of the product price. */
    public String getPriceSymbol() {
        // Returns the sale price's fallbackPrefix, or an empty string when the price or that
        // prefix is null, so callers can concatenate it directly.
        return this.price != null ? (this.price.salePrice.fallbackPrefix != null ? this.price.salePrice.fallbackPrefix : "") : "";
    }

    /** @return the Decimal price of the product. */
    public String getAmount() {
        // Empty string when there is no price; otherwise the sale price's amount text, which
        // formatTotal parses as a decimal.
        return this.price != null ? this.price.salePrice.getAmount() : "";
    }

    /**
     * Uses the document's creator id as the item key and leaves attributes null; pollMeta must be
     * a non-null PollState because getCreatorId is called on it.
     */
    public CartItem(PollStateView pollMeta, double pollQty, ProductPrice price) {
        this(((PollState) pollMeta).getCreatorId(), pollMeta, pollQty, price, null);
    }

    public CartItem(Token itemAttrId, PollStateView record, double quantity, ProductPrice price, Map<String, String> attributes) {
        this.itemId = itemAttrId;
        this.attributes = attributes;
        this.quantity = quantity;
        this.price = price;
        this.document = record;

        // The final display fields must be assigned on both branches; the document branch also
        // requires the poll's record to be a Template.
        if (record != null) {
            this.title = findAttribute(this.document, ColumnAliases.nameAliases);
            this.subtitle = findAttribute(this.document, ColumnAliases.descriptionAliases);
            this.priceText = findAttribute(this.document, ColumnAliases.companyAliases);
            List<File> images = new ArrayList<File>();

            PollState poll = (PollState) this.document;
            Template record2 = (Template) poll.getRecord();
            // Division i of the template is paired with choice i of the poll; a division whose
            // choice is null contributes no files.
            for (int i = 0; i < record2.group.countChildren(); i++) {
                FieldList node = record2.getSubtree(i);
                RecordValue polledResponse = poll.getChoice(i);

                for (int j = 0; j < node.fields.length; j++) {
                    BaseField field = node.fields[j];
                    String recordMapKey = field.getLabel();
                    if (field.type.equals("13") && polledResponse != null) {
                        String fileHash = polledResponse.getValueText(recordMapKey);
                        File imgPrv = null;
                        if (fileHash != null) {
                            // The field's value text is read as a ByteStringMap whose entry 1 is
                            // the key passed to the attachment cache.
                            ByteStringMap metaState = new ByteStringMap(fileHash);
                            String hval = metaState.getValueFor((byte) 1);
                            // the remaining entries are only parsed, not used
                            String extend1 = metaState.getValueFor((byte) 2);
                            String extend2 = metaState.getValueFor((byte) 3);
                            String extend3 = metaState.getValueFor((byte) 4);

                            long size = 0;
                            int width = 0;
                            int height = 0;
                            if (!TextUtils2.isNullOrEmpty(extend1))
                                size = Long.parseLong(extend1);
                            if (!TextUtils2.isNullOrEmpty(extend2))
                                width = Integer.parseInt(extend2);
                            if (!TextUtils2.isNullOrEmpty(extend3))
                                height = Integer.parseInt(extend3);

                            imgPrv = SyncService.INSTANCE.attachmentCache.profileFile(hval);
                        }
                        // A null value text or a file the cache cannot supply is skipped, so files
                        // can hold fewer entries than there are type "13" fields.
                        if (imgPrv != null) {
                            images.add(imgPrv);
                        }
                    }
                }
            }
            this.files = images;
        } else {
            this.title = "";
            this.subtitle = "";
            this.priceText = "";
            this.files = Collections.emptyList();
        }
    }

    /**
     * Creates an item without a backing document.
     * @param itemAttrId the selection key of the item
     * @param quantity the quantity this item represents
     * @param price the price of the cart item to a single value.
     * @param attributes the attributes attached to the item
     */
    public CartItem(Token itemAttrId, double quantity, ProductPrice price, Map<String, String> attributes) {
        this.document = null;
        this.itemId = itemAttrId;
        this.title = "";
        this.subtitle = "";
        this.priceText = "";
        this.files = Collections.emptyList();
        this.attributes = attributes;
        this.quantity = quantity;
        this.price = price;
    }

    /**
     * Finds value in this record field, returning it's value by a finding a match based on
     * the aliased qualifiers.
     * @param activePoll the ledger document to search
     * @param aliases a matching alias filter
     * @return the matching value from the given filter
     */
    public static String findAttribute(PollStateView activePoll, ColumnAliases aliases) {
        if (activePoll != null) {
            PollState poll = (PollState) activePoll;

            int divisions = ((Template) poll.getRecord()).group.countChildren();
            // Divisions are scanned in order and the first non-null formatted value wins; for
            // example, if division 0 has no aliased label and division 1 has one with a value,
            // division 1's value is returned. A null document or no match gives "".
            for (int i = 0; i < divisions; i++) {

                RecordValue record = poll.getChoice(i);
                String maxLabel = null;

                if (record != null) {
                    FieldList recSchema = record.def;

                    // use the first field whose column matches the aliases
                    for (int j = 0; j < recSchema.fields.length; j++) {
                        BaseField field = recSchema.fields[j];

                        // Only the first aliased field of a division counts: the loop breaks even
                        // when that field's value is null, and the search then moves to the next
                        // division.
                        if (aliases.hasAlias(field.getLabel())) {
                            FieldValue fv = record.values[j];
                            if (fv != null)
                                maxLabel = field.formatValue(fv);
                            break;
                        }
                    }
                }
                if (maxLabel != null)
                    return maxLabel;
            }
        }
        return "";
    }


    /** calculate and format totals from a series of cart items */
    public static String formatTotal(Collection<CartItem> items) {
        // A null or empty collection, or a total that is not positive, gives an empty string.
        if (items != null) {
            String formattedTotal = null;
            double total = 0;
            int maxScale = 0;
            for (CartItem entry : items) {
                // The symbol is overwritten on every pass, so the result carries the last item's
                // symbol.
                String symbol = entry.getPriceSymbol() == null ? "" : entry.getPriceSymbol();
                formattedTotal = symbol;

                // add price times quantity
                double price = entry.getAmount() != null ? Double.parseDouble(TextUtils2.isNullOrEmpty(entry.getAmount()) ? "0" : entry.getAmount()) : 0;
                total += price * entry.quantity;

                // track the largest number of decimal places
                if (entry.getAmount().contains(".")) {
                    int scale = entry.getAmount() != null ? entry.getAmount().length() - entry.getAmount().indexOf(".") - 1 : 0;
                    if (scale > maxScale) maxScale = scale;
                }
            }

            if (total > 0) {
                // Worked example: "2.50" x 2 plus "1.5" x 1 with symbol "$" gives total 6.5 and
                // format "%s%.2f", producing "$6.50"; String.format uses the default locale, so
                // the decimal separator can differ.
                return String.format("%s%." + maxScale + "f", formattedTotal, total);
            }
        }
        return "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is itemId, document length and bytes (length 0 for no document), quantity,
        // price, then attribute count and key/value pairs; CREATOR reads in exactly this order, so
        // both must change together.
        dest.writeSerializable(this.itemId);
        if (this.document != null) {
            PollState poll = (PollState) this.document;
            PacketBuilder sbuf = (PacketBuilder) poll.serialize();
            byte[] buffer= sbuf.toBytes();
            int bcount = buffer.length;
            dest.writeInt(bcount);
            dest.writeByteArray(buffer);
        } else {
            dest.writeInt(0);
        }
        dest.writeDouble(this.quantity);
        dest.writeSerializable(this.price);
        // A null attribute map is written as count 0 and comes back as an empty map, not null.
        if (this.attributes == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(this.attributes.size());
            for (Map.Entry<String, String> entry : this.attributes.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeString(entry.getValue());
            }
        }
    }

    /** Reads items in the format written by {@link #writeToParcel}. */
    public static final Parcelable.Creator<CartItem> CREATOR = new Parcelable.Creator() {
        // Reads the writeToParcel layout and goes through the full constructor, so title,
        // subtitle, priceText and files are recomputed from the restored document.
        public CartItem createFromParcel(Parcel in) {
            Token itemId = (Token) in.readSerializable();
            int dlen = in.readInt();
            PollState poll = null;
            // The length read first sizes the array that readByteArray fills; a length of 0 skips
            // the document entirely.
            if (dlen > 0) {
                byte[] recordBytes = new byte[dlen];
                in.readByteArray(recordBytes);
                poll = PollState.deserialize(ActivityLauncher.readBuffer(recordBytes));
            }
            double qty = in.readDouble();
            ProductPrice price = (ProductPrice) in.readSerializable();
            Map<String, String> attrs = new HashMap<String, String>();
            int pairs = in.readInt();
            for (int i = 0; i < pairs; i++) {
                attrs.put(in.readString(), in.readString());
            }
            return new CartItem(itemId, poll, qty, price, attrs);
        }

        public CartItem[] newArray(int size) {
            return new CartItem[size];
        }
    };
}
