/*
 * Supplies ViewPager pages, one per item of a CatalogItemSet, each backed by a
 * CatalogPagerController that owns its inflated view. instantiateItem takes a holder from the
 * recycle stack or inflates a new one and resets its views. It then extracts images, title,
 * subtitle and company text from the item's PollState the same way DetailModel does. Next it fills
 * the image pager, page indicator, text fields and a SectionListPanel built from the record's
 * first row. destroyItem detaches the holder's root and pushes the holder back on the stack, so
 * later instantiations reuse it. holders maps each live position to its holder, and addFile queues
 * a photo download while recording the file's index.
 */
package app.cart.view;

import android.content.res.Resources;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.aliases.ColumnAliases;
import app.contact.activity.ActionBarActivityBase;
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
import app.sync.task2.PhotoDownloadTask;
import app.sync2.SyncService;
import app.util.StringUtils;
import app.ui.cell.FormMetrics;
import app.ui.util.ActivityLauncher;
import app.util.ByteStringMap;
import app.util.TextUtils2;
import com.lorvalix.R;
import contact.ListSerializer;
import form.section.list.SectionListPanel;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class DetailPagerAdapter extends PagerAdapter {

    /**
     * Supplies the layout inflater and is handed to every newly built holder.
     */
    public ActionBarActivityBase activity;
    public CatalogItemSet items;

    /**
     * An insertion-ordered map from file to the index given to addFile; putting the same file
     * again replaces its index but keeps its original place.
     */
    public final Map<File, Integer> fileIndex = new LinkedHashMap<File, Integer>();
    /**
     * Maps each position to its holder for the pages currently instantiated; entries are added in
     * instantiateItem and removed in destroyItem.
     */
    public final SparseArray<CatalogPagerController> holders = new SparseArray<CatalogPagerController>();
    /**
     * Holds holders whose roots were removed from the pager; instantiateItem reuses them last-in
     * first-out.
     */
    public final Stack<CatalogPagerController> recycledHolders = new Stack<CatalogPagerController>();

    public DetailPagerAdapter(ActionBarActivityBase activity, CatalogItemSet items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        // The pager shows exactly one page per item in the set.
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the holder as the page key, so a view belongs to the key when it
        // is that holder's root.
        return view == ((CatalogPagerController) object).root;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        CatalogPagerController holder = null;

        // A detached holder is reused when one exists; its views still show the previous item
        // until the reset steps below clear them.
        if (!recycledHolders.isEmpty()) {
            holder = recycledHolders.pop();
        }

        if (holder == null) {
            ActionBarActivityBase activity = this.activity;
            LayoutInflater inflater = activity.getLayoutInflater();
            // Inflated without a parent so nothing is attached yet; the root joins the container
            // only at the end of this method.
            View root = inflater.inflate(R.layout.catalog_item_detail_view, null, false);
            holder = new CatalogPagerController(activity, root, this);
        }

        // remember which pager is for this position
        holders.put(position, holder);

        // The cast assumes every element of items is a CatalogItem.
        CatalogItem catalogItem = (CatalogItem) items.get(position);

        // Everything is reset to empty first: text fields, pager and indicator stay hidden unless
        // data below shows them, and a recycled holder's old image adapter and detail views are
        // dropped.
        holder.titleField.setVisibility(View.GONE);
        holder.descField.setVisibility(View.GONE);
        holder.companyField.setVisibility(View.GONE);
        holder.pager.setAdapter(null);
        holder.pager.setCurrentItem(0);
        holder.pager.setVisibility(View.GONE);
        holder.pageIndicator.setVisibility(View.GONE);
        holder.detailContainer.removeAllViews();
        holder.currentPage = position;

        PollStateView catalogEntry = catalogItem.viewState;

        String titleText = null;
        String subtitleText = null;
        String companyText = null;
        List<ProductPrice> catalogPrices = new ArrayList<ProductPrice>();

        final List<File> mediaFiles;

        // EXTRACT

        if (catalogEntry != null) {

            // Both branches assign mediaFiles, and it is non-null exactly when viewState is
            // non-null, which the update step relies on.
            mediaFiles = new ArrayList<File>();

            // EXTRACT CATALOG IMAGES

            PollState catalogState = (PollState) catalogEntry;
            Template record = (Template) catalogState.getRecord();
            // This is the same image pass as in DetailModel. For each type "13" field, the first
            // choice with text under the field's label gives a ByteStringMap whose key-1 entry is
            // resolved through the attachment cache, and only non-null files are kept.
            for (int k = 0; k < record.group.countChildren(); k++) {
                FieldList container2 = record.getSubtree(k);
                if (container2 != null) {
                    for (int i = 0; i < container2.fields.length; i++) {
                        BaseField baseField = container2.fields[i];
                        String fieldKey = baseField.getLabel();

                        if (baseField.type.equals("13")) {
                            catalogState.getCreatorId();

                            String tag = null;
                            int choiceCount = catalogState.getSnapshot().size();
                            for (int m = 0; m < choiceCount; m++) {
                                RecordValue formValue = catalogState.getChoice(m);
                                if (formValue != null && (tag = formValue.getValueText(fieldKey)) != null) {
                                    break;
                                }
                            }

                            String resLocator = null;

                            if (tag != null) {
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


            Template record2 = (Template) catalogState.getRecord();
            int rowCount = record2.group.countChildren();
            // Rows are paired with choices by index. The first row yielding non-empty name,
            // description or company text sets the page's title, subtitle or company line for
            // good.
            for (int k = 0; k < rowCount; k++) {

                Field2 row = record2.group.getChild(k);
                RecordValue formValue = catalogState.getChoice(k);

                FieldList configMarker = row.codes;
                StringBuilder details = new StringBuilder();

                for (int idx = 0; idx < configMarker.fields.length; idx++) {
                    BaseField field = configMarker.fields[idx];
                    String columnHeader = field.context.value;

                    FieldValue valueToAdd;
                    if (formValue == null) {
                        valueToAdd = null;
                    } else {
                        valueToAdd = formValue.values[idx];
                    }

                    // Matching here uses the header as written, and only the first alias group
                    // that matches is applied.
                    if (ColumnAliases.nameAliases.hasAlias(columnHeader)) {
                        if (TextUtils2.isNullOrEmpty(titleText)) {
                            titleText = valueToAdd != null ? field.formatValue(valueToAdd) : null;
                        }
                    } else if (ColumnAliases.descriptionAliases.hasAlias(columnHeader)) {
                        if (TextUtils2.isNullOrEmpty(subtitleText)) {
                            subtitleText = valueToAdd != null ? field.formatValue(valueToAdd) : null;
                        }
                    } else if (ColumnAliases.companyAliases.hasAlias(columnHeader)) {
                        if (TextUtils2.isNullOrEmpty(companyText)) {
                            companyText = valueToAdd != null ? field.formatValue(valueToAdd) : null;
                        }
                    } else if (ColumnAliases.sortOrderAliases.hasAlias(columnHeader)) {
                        try {
                            Integer.parseInt(valueToAdd != null ? field.formatValue(valueToAdd) : "");
                        } catch (NumberFormatException ignored) {
                        }
                    } else if (!SyncConstants.isHiddenField(field, formValue) && !ColumnAliases.isKnownField(columnHeader.toLowerCase())) {
                        String value = valueToAdd != null ? field.formatValue(valueToAdd) : "";
                        if (!TextUtils2.isNullOrEmpty(value)) {
                            if (details.length() > 0) {
                                details.append(", ");
                            }
                            details.append(columnHeader);
                            details.append(" ");
                            details.append(value);
                        }
                    }
                }
                details.toString();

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

                    // Price columns are routed as in DetailModel. Unparseable min and max values
                    // fall back to 0, step to 1 and quantity to Long.MAX_VALUE, and non-null built
                    // prices are collected per row.
                    if (ColumnAliases.priceAliases.hasAlias(lowKey)) {

                        if (field.isUnit()) {
                            UnitField unitField = (UnitField) field;
                            builder.saleAmount = unitField.displayValue(valueToAdd);
                            builder.saleCurrency = unitField.getPrefix();
                            builder.saleLabel = unitField.getSuffix();
                            builder.saleRaw = unitField.getAltPrefix();
                            builder.saleDisplay = unitField.getAltSuffix();
                            builder.position = unitField.getDecimals();
                        } else {
                            builder.saleAmount = valueToAdd != null ? field.formatValue(valueToAdd) : null;
                        }

                    } else if (ColumnAliases.uomAliases.hasAlias(lowKey)) {

                        builder.sku = valueToAdd != null ? field.formatValue(valueToAdd) : null;

                    } else if (ColumnAliases.packingAliases.hasAlias(lowKey)) {

                        builder.code = fieldKey;
                        builder.label = valueToAdd != null ? field.formatValue(valueToAdd) : null;

                    } else if (ColumnAliases.mrpAliases.hasAlias(lowKey)) {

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
                        if (valueToAdd instanceof StringValue) {
                            String symbolicValue = ListSerializer.parseIterator(((StringValue) valueToAdd).value).next();
                            builder.featured = Boolean.parseBoolean(symbolicValue);
                        } else {
                            builder.featured = false;
                        }
                    } else if (ColumnAliases.minAliases.hasAlias(lowKey)) {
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
                        String weightString = valueToAdd != null ? field.formatValue(valueToAdd) : "";
                        try {
                            builder.weight = Double.parseDouble(weightString);
                        } catch (NumberFormatException ignored) {
                            builder.weight = 1;
                        }
                    } else if (ColumnAliases.quantityAliases.hasAlias(lowKey)) {
                        String dateValue = valueToAdd != null ? field.formatValue(valueToAdd) : "";
                        try {
                            builder.validUntil = Long.parseLong(dateValue);
                        } catch (NumberFormatException ignored) {
                            builder.validUntil = Long.MAX_VALUE;
                        }
                    }
                }

                ProductPrice price = builder.build();
                if (price != null) {
                    catalogPrices.add(price);
                }
            }
        } else {

            // With no view state there is nothing to extract, and the same null check below skips
            // the update.
            mediaFiles = null;
        }

        // UPDATE

        PollStateView catalogAdapter = catalogItem.viewState;
        // catalogAdapter is the same viewState read again, so mediaFiles is non-null inside this
        // block.
        if (catalogAdapter != null) {

            boolean pinned = catalogItem.pinned;

            // The image pager and indicator appear only when at least one file resolved; the pager
            // adapter also receives the title and the item's pinned flag.
            if (!mediaFiles.isEmpty()) {
                CatalogPagerController.ImagePagerAdapter pagerAdapter = holder.new ImagePagerAdapter(mediaFiles, titleText, pinned);
                holder.pager.setAdapter(pagerAdapter);
                holder.pager.setVisibility(View.VISIBLE);
                holder.pageIndicator.setVisibility(View.VISIBLE);
                // Old bullets from a recycled holder are cleared before new ones are added.
                holder.pageIndicator.removeAllViews();

                int pageCount = mediaFiles.size();
                // One bullet is drawn per image, and the first is disabled to mark the current
                // page, so three files give three bullets with bullet 0 disabled. A single image
                // hides the indicator.
                if (pageCount > 1) {
                    holder.pageIndicator.setVisibility(View.VISIBLE);
                    int size = holder.context.getResources().getDimensionPixelSize(R.dimen.default_half_gap);
                    for (int i = 0; i < pageCount; i++) {
                        View bullet = ActivityLauncher.addBulletCircle(size, holder.pageIndicator);
                        bullet.setEnabled(true);
                    }

                    View child = holder.pageIndicator.getChildAt(0);
                    child.setEnabled(false);

                } else {
                    holder.pageIndicator.setVisibility(View.GONE);
                }

                holder.pager.addOnPageChangeListener(new CatalogPageListener(holder));
            }

            // Each text line is visible only when its text is non-empty; setText still runs, so a
            // hidden field holds the current value.
            holder.titleField.setVisibility(TextUtils2.isNullOrEmpty(titleText) ? View.GONE : View.VISIBLE);
            holder.titleField.setText(titleText);
            holder.descField.setVisibility(TextUtils2.isNullOrEmpty(subtitleText) ? View.GONE : View.VISIBLE);
            holder.descField.setText(subtitleText);
            holder.companyField.setVisibility(TextUtils2.isNullOrEmpty(companyText) ? View.GONE : View.VISIBLE);
            holder.companyField.setText(companyText);

            // CATALOG DETAIL

            PollState catalogState2 = (PollState) catalogAdapter;
            Template catalogRecord = (Template) catalogState2.getRecord();

            // The detail list comes only from the first row and its first choice, and a record
            // with no rows gets no detail list.
            if (catalogRecord.group.countChildren() != 0) {

                FieldList catalogConfig = catalogRecord.getSubtree(0);
                RecordValue formValue = catalogState2.getChoice(0);

                FieldList fieldGroup = catalogConfig;

                // Collects, in field order, the labels of columns that SyncConstants does not hide
                // and that belong to none of the thirteen alias groups tested below; populate
                // receives the set as its second argument.
                Set<String> hiddenFields = new LinkedHashSet<String>();

                {
                    for (int i = 0; i < catalogConfig.fields.length; i++) {
                        BaseField field = catalogConfig.fields[i];

                        // Keys are lowercased before matching, unlike the name checks in the
                        // extraction pass.
                        String key = field.context.value.toLowerCase();

                        boolean visibleField = ColumnAliases.mrpAliases.hasAlias(key)
                                || ColumnAliases.priceAliases.hasAlias(key)
                                || ColumnAliases.packingAliases.hasAlias(key)
                                || ColumnAliases.nameAliases.hasAlias(key)
                                || ColumnAliases.descriptionAliases.hasAlias(key)
                                || ColumnAliases.companyAliases.hasAlias(key)
                                || ColumnAliases.maxAliases.hasAlias(key)
                                || ColumnAliases.stepAliases.hasAlias(key)
                                || ColumnAliases.minAliases.hasAlias(key)
                                || ColumnAliases.outOfStockAliases.hasAlias(key)
                                || ColumnAliases.uomAliases.hasAlias(key)
                                || ColumnAliases.sortOrderAliases.hasAlias(key)
                                || ColumnAliases.quantityAliases.hasAlias(key);

                        if (!SyncConstants.isHiddenField(field, formValue) && !visibleField) {
                            hiddenFields.add(field.getLabel());
                        }

                    }
                }

                CatalogAttributeProvider provider = new CatalogAttributeProvider(holder, fieldGroup, formValue);
                Resources res = holder.context.getResources();
                FormMetrics formMetrics = new FormMetrics(false, res.getColor(R.color.syncapp_text_3), res.getColor(R.color.syncapp_text_hint));
                // A new panel is built for each page, and its view goes into the detail container,
                // which was emptied at the start so only this item's details show.
                SectionListPanel editor = new SectionListPanel(holder.context, formMetrics);
                editor.populate(provider, hiddenFields, null);
                holder.detailContainer.addView(editor.createView());
            }

        }

        // The root is attached last, once all data is in place, and the holder itself is returned
        // as the page key.
        container.addView(holder.root);

        return holder;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        // forget which pager is for this position

        holders.remove(position);
        // The root must be detached before the holder is pushed, because instantiateItem adds it
        // to a container again and a view that still has a parent cannot be added.
        CatalogPagerController holder = (CatalogPagerController) object;
        container.removeView(holder.root);
        recycledHolders.push(holder);
    }

    @Override
    public int getItemPosition(Object object) {
        super.getItemPosition(object);
        // POSITION_UNCHANGED tells the ViewPager that existing pages keep their positions, so
        // notifyDataSetChanged does not destroy and re-create them.
        return POSITION_UNCHANGED;
    }

    public void addFile(int index, File file) {

        // The photo download is queued through the shared SyncService instance before the file's
        // index is recorded in fileIndex.
        PhotoDownloadTask task = new PhotoDownloadTask(null, file, false);
        SyncService.INSTANCE.downloadQueue.enqueue(task);

        fileIndex.put(file, index);
    }

}
