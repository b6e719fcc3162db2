/*
 * Builds a read-only summary of one catalog entry from a PollStateView, all inside the
 * constructor. The constructor casts the view to PollState, walks the rows of its Template record
 * and fills public fields that callers read afterwards. A first pass over each row's field list
 * collects attachment files for fields of type "13". For each such field it takes the value from
 * the first choice that has one and resolves it through the sync service's attachment cache. A
 * second pass pairs each row with its choice, routes columns by alias group into title, subtitle,
 * label text, count and a details string, and builds at most one ProductPrice per row. With a null
 * source every field keeps its default, so files stays null and entries stays empty.
 */
package app.cart.view;

import app.aliases.ColumnAliases;
import app.form.field.BaseField;
import app.form.field.DecimalField;
import app.form.field.FieldList;
import app.form.field.FieldValue;
import app.form.field.RecordValue;
import app.form.field.StringValue;
import app.form.field.UnitField;
import app.form.logic.Field2;
import app.form.logic.Template;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.sync.model.SyncConstants;
import app.sync2.SyncService;
import app.util.StringUtils;
import app.util.ByteStringMap;
import app.util.TextUtils2;
import contact.ListSerializer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DetailModel {

    /**
     * The entry passed to the constructor, kept as given even when it is null.
     */
    public PollStateView source;

    /**
     * Stays open while it is null or empty, so the first row that yields non-empty name text sets
     * it for good.
     */
    public String title;
    public String subtitle;
    /**
     * Holds one price for each row whose builder returns non-null, in row order.
     */
    public List<ProductPrice> entries = new ArrayList<ProductPrice>();
    /**
     * Null when the source is null; otherwise a list, possibly empty, of the files the cache
     * resolved.
     */
    public List<File> files;
    /**
     * Raised once any row has a company-alias column, whether or not that column has a value.
     */
    public boolean highlighted;

    /**
     * Each row rebuilds this from an empty builder and assigns it, so after the constructor it
     * holds only the last row's joined text.
     */
    public String details = "";

    public String labelText;

    /**
     * Holds the sort-order value of the last row that has a sort-order column, or 0 when its text
     * is not an integer: "12" gives 12 and "1.5" gives 0.
     */
    public int count;
    /**
     * Becomes true once any row has a price or mrp alias column, even if its value is missing.
     */
    public boolean hasRange;

    public DetailModel(PollStateView source) {

        this.source = source;

        PollStateView catalogEntry = source;

        if (catalogEntry != null) {

            List<File> mediaFiles = new ArrayList<File>();

            // EXTRACT CATALOG IMAGES

            PollState catalogState = (PollState) catalogEntry;
            // Every row of the record is scanned, and a row whose getSubtree is null is skipped.
            Template record = (Template) catalogState.getRecord();
            for (int k = 0; k < record.group.countChildren(); k++) {
                FieldList container2 = record.getSubtree(k);
                if (container2 != null) {
                    for (int i = 0; i < container2.fields.length; i++) {
                        BaseField baseField = container2.fields[i];
                        // The label is the key used to look the field's value up in each choice.
                        String fieldKey = baseField.getLabel();

                        // Only fields whose type string equals "13" contribute attachments, so the
                        // type must not be null here.
                        if (baseField.type.equals("13")) {
                            catalogState.getCreatorId();

                            String tag = null;
                            // Choices are tried in order and the first one with non-null text
                            // under the label wins; if none has it, tag stays null and no file is
                            // added.
                            int choiceCount = catalogState.getSnapshot().size();
                            for (int m = 0; m < choiceCount; m++) {
                                RecordValue formValue = catalogState.getChoice(m);
                                if (formValue != null && (tag = formValue.getValueText(fieldKey)) != null) {
                                    break;
                                }
                            }

                            String resLocator = null;

                            if (tag != null) {
                                // The text is parsed into byte-keyed entries, and the entry under
                                // key 1 names the resource passed to the attachment cache.
                                ByteStringMap fileInfo = new ByteStringMap(tag);
                                resLocator = fileInfo.getValueFor((byte)1);

                                // the numeric entries are parsed but not kept
                                String checksumCheckKey = fileInfo.getValueFor((byte)2);
                                String fileSizeCheckKey = fileInfo.getValueFor((byte)3);
                                String encodingCheckKey = fileInfo.getValueFor((byte)4);
                                if (!TextUtils2.isNullOrEmpty(checksumCheckKey)) {
                                    Long.parseLong(checksumCheckKey);
                                }
                                if (!TextUtils2.isNullOrEmpty(fileSizeCheckKey)) {
                                    Integer.parseInt(fileSizeCheckKey);
                                }
                                if (!TextUtils2.isNullOrEmpty(encodingCheckKey)) {
                                    Integer.parseInt(encodingCheckKey);
                                }
                            }

                            // A missing locator skips the cache lookup, and a null result from
                            // profileFile is not added, so files holds only resolved files.
                            File file = resLocator == null
                                    ? null
                                    : SyncService.INSTANCE.attachmentCache.profileFile(resLocator);

                            if (file != null) {
                                mediaFiles.add(file);
                            }

                        }
                    }
                }
            }
            this.files = mediaFiles;

            // CATALOG DETAIL

            Template record2 = (Template) catalogState.getRecord();
            int rowCount = record2.group.countChildren();

            // Row k is paired with choice k. A missing choice leaves every value null, so text
            // columns come out null or empty and numeric columns take their fallbacks.
            for (int k = 0; k < rowCount; k++) {

                Field2 row = record2.group.getChild(k);
                RecordValue formValue = catalogState.getChoice(k);

                FieldList configMarker = row.codes;
                StringBuilder detailsBuilder = new StringBuilder();

                for (int idx = 0; idx < configMarker.fields.length; idx++) {
                    BaseField field = configMarker.fields[idx];
                    String columnHeader = field.context.value;

                    FieldValue valueToAdd;
                    if (formValue == null) {
                        valueToAdd = null;
                    } else {
                        // Values are read by the field's index, so the choice's values array must
                        // line up with the row's fields and be at least as long.
                        valueToAdd = formValue.values[idx];
                    }

                    // Alias groups are tried in a fixed order and the first match wins, so a
                    // header found in both the name and description groups only fills title. These
                    // checks use the header as written, while the pricing loop lowercases it
                    // first.
                    if (ColumnAliases.nameAliases.hasAlias(columnHeader)) {
                        if (TextUtils2.isNullOrEmpty(title)) {
                            title = valueToAdd != null ? field.formatValue(valueToAdd) : null;
                        }
                    } else if (ColumnAliases.descriptionAliases.hasAlias(columnHeader)) {
                        if (TextUtils2.isNullOrEmpty(subtitle)) {
                            subtitle = valueToAdd != null ? field.formatValue(valueToAdd) : null;
                        }
                    } else if (ColumnAliases.companyAliases.hasAlias(columnHeader)) {

                        // The flag depends on the header alone, so it is raised even when the
                        // value is null.
                        highlighted = true;

                        if (TextUtils2.isNullOrEmpty(this.labelText)) {
                            this.labelText = valueToAdd != null ? field.formatValue(valueToAdd) : null;
                        }

                    } else if (ColumnAliases.sortOrderAliases.hasAlias(columnHeader)) {
                        try {
                            String sortOrder = valueToAdd != null ? field.formatValue(valueToAdd) : "";
                            count = Integer.parseInt(sortOrder);
                        } catch (NumberFormatException ignored) {
                            count = 0;
                        }
                    } else if (!SyncConstants.isHiddenField(field, formValue) && !ColumnAliases.isKnownField(columnHeader.toLowerCase())) {
                        String value = valueToAdd != null ? field.formatValue(valueToAdd) : "";
                        if (!TextUtils2.isNullOrEmpty(value)) {
                            // Entries are joined as header, space, value, with ", " between them,
                            // so columns Color=Red and Size=L give "Color Red, Size L". Empty
                            // values are dropped.
                            if (detailsBuilder.length() > 0) {
                                detailsBuilder.append(", ");
                            }
                            detailsBuilder.append(columnHeader);
                            detailsBuilder.append(" ");
                            detailsBuilder.append(value);
                        }
                    }
                }
                this.details = detailsBuilder.toString();

                // A fresh builder is used for each row, so prices from different rows never share
                // values.
                ProductPrice.Builder builder = new ProductPrice.Builder();

                for (int idx = 0; idx < configMarker.fields.length; idx++) {
                    BaseField field = configMarker.fields[idx];
                    String fieldKey = field.context.value;

                    FieldValue valueToAdd;
                    if (formValue == null) {
                        valueToAdd = null;
                    } else {
                        valueToAdd = formValue.values[idx];
                    }

                    // does key match a column header?
                    String lowKey = fieldKey.toLowerCase();

                    // For sale-price columns, unit fields supply the amount plus prefix, suffix,
                    // alternate prefix, alternate suffix and decimals. Other fields supply only
                    // their formatted text.
                    if (ColumnAliases.priceAliases.hasAlias(lowKey)) {

                        hasRange = true;

                        if (field.isUnit()) {
                            UnitField unitField = (UnitField) field;
                            builder.saleAmount = unitField.displayValue(valueToAdd);
                            builder.saleCurrency = unitField.getPrefix();
                            builder.saleLabel = unitField.getSuffix();
                            builder.saleRaw = unitField.getAltPrefix();
                            builder.saleDisplay = unitField.getAltSuffix();
                            // The price branch and the mrp branch both set position, so whichever
                            // of the two unit columns comes later in the row decides it.
                            builder.position = unitField.getDecimals();
                        } else {
                            builder.saleAmount = valueToAdd != null ? field.formatValue(valueToAdd) : null;
                        }

                    } else if (ColumnAliases.uomAliases.hasAlias(lowKey)) {

                        builder.sku = valueToAdd != null ? field.formatValue(valueToAdd) : null;

                    } else if (ColumnAliases.packingAliases.hasAlias(lowKey)) {

                        // code keeps the column header itself, while label gets the column's
                        // value.
                        builder.code = fieldKey;
                        builder.label = valueToAdd != null ? field.formatValue(valueToAdd) : null;

                    } else if (ColumnAliases.mrpAliases.hasAlias(lowKey)) {

                        hasRange = true;

                        if (field.isUnit()) {
                            UnitField unitField = (UnitField) field;
                            builder.listAmount = unitField.displayValue(valueToAdd);
                            builder.listCurrency = unitField.getPrefix();
                            builder.listLabel = unitField.getSuffix();
                            builder.listRaw = unitField.getAltPrefix();
                            builder.listDisplay = unitField.getAltSuffix();
                            builder.position = unitField.getDecimals();
                        } else {
                            builder.listAmount = valueToAdd != null ? field.formatValue(valueToAdd) : null;
                        }

                    } else if (ColumnAliases.outOfStockAliases.hasAlias(lowKey)) {
                        // Only a StringValue can set featured. Its text is split by
                        // ListSerializer, only the first element is read, and the result is true
                        // when that element equals "true" ignoring case. Any other value type
                        // gives false.
                        if (valueToAdd instanceof StringValue) {
                            String symbolicValue = ListSerializer.parseIterator(((StringValue) valueToAdd).value).next();
                            builder.featured = Boolean.parseBoolean(symbolicValue);
                        } else {
                            builder.featured = false;
                        }
                    } else if (ColumnAliases.minAliases.hasAlias(lowKey)) {

                        // Text that does not parse as a double, including the empty text used for
                        // a missing value, gives 0. A decimal field also sets stock to its digit
                        // count, but only after a successful parse.
                        String minString = valueToAdd != null ? field.formatValue(valueToAdd) : "";
                        try {
                            builder.saleValue = Double.parseDouble(minString);
                            if (field.isDecimal()) {
                                builder.stock = ((DecimalField) field).getDigits();
                            }
                        } catch (NumberFormatException ignored) {
                            builder.saleValue = 0;
                        }
                    } else if (ColumnAliases.maxAliases.hasAlias(lowKey)) {
                        // This mirrors the min branch: unparseable text gives listValue 0, and a
                        // decimal field sets stock only after a successful parse.
                        String maxString = valueToAdd != null ? field.formatValue(valueToAdd) : "";
                        try {
                            builder.listValue = Double.parseDouble(maxString);
                            if (field.isDecimal()) {
                                builder.stock = ((DecimalField) field).getDigits();
                            }
                        } catch (NumberFormatException ignored) {
                            builder.listValue = 0;
                        }
                    } else if (ColumnAliases.stepAliases.hasAlias(lowKey)) {
                        // Unparseable step text falls back to 1, so "0.5" gives 0.5 and "" gives
                        // 1.
                        String weightString = valueToAdd != null ? field.formatValue(valueToAdd) : "";
                        try {
                            builder.weight = Double.parseDouble(weightString);
                        } catch (NumberFormatException ignored) {
                            builder.weight = 1;
                        }
                    } else if (ColumnAliases.quantityAliases.hasAlias(lowKey)) {
                        // Unparseable text, such as the "" used for a missing value, gives
                        // Long.MAX_VALUE.
                        String dateValue = valueToAdd != null ? field.formatValue(valueToAdd) : "";
                        try {
                            builder.validUntil = Long.parseLong(dateValue);
                        } catch (NumberFormatException ignored) {
                            builder.validUntil = Long.MAX_VALUE;
                        }
                    }
                }

                // build may return null, and such a row adds nothing to entries.
                ProductPrice price = builder.build();
                if (price != null) {
                    entries.add(price);
                }
            }
        }
    }
}
