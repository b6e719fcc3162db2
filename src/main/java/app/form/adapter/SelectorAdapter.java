/*
 * Feeds a RecyclerView from a RowGroup with two rows per item: a SectionViewHolder header and an
 * ItemViewHolder whose nested list shows the item's cells. Cells report changes through
 * ItemChangeListener, which maps a form name back to its cell row. Headers show either the item
 * name or a chosen cell value, and use the hint color for empty items. A lone item in a
 * single-form selector gets a hidden header. When there are several items, the expanded flag
 * collapses the cell row to zero height.
 */
package app.form.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import app.aliases.ColumnAliases;
import app.contact.activity.ActionBarActivityBase;
import app.form.cell.CellBuilder;
import app.form.field.BaseField;
import app.form.page.SelectorFormBridge;
import app.form.state.BoundField;
import app.form.state.CellPath;
import app.form.state.FormField;
import app.form.state.RowGroup;
import app.model.ref.OverrideMap;
import app.selector.form.FormItem;
import app.sync2.SyncService;
import app.ui.AndroidUtils;
import app.util.TextUtils2;

import com.lorvalix.R;

import form.section.list.SectionListPanel;

import java.util.LinkedHashSet;
import java.util.Set;

public class SelectorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemChangeListener {
    public final RowGroup list;
    public final FormItem formItem;
    public final ActionBarActivityBase form;
    /**
     * Number of forms in the selector model; at 1 or fewer, combined with a single item, the
     * header is hidden.
     */
    public int count;
    /**
     * Read once at construction from channel visibility; it gates the header's overflow button and
     * menu.
     */
    public boolean hasHeaders;

    public SelectorAdapter(ActionBarActivityBase activity, RowGroup list, SelectorFormBridge selectorPanel) {
        this.form = activity;
        this.list = list;
        this.count = selectorPanel.selectorModel.forms.length;
        this.formItem = selectorPanel.manager;
        this.hasHeaders = SyncService.INSTANCE.visibilityFacade.channelVisibility.isSelectorSectionVisible();
    }

    @Override
    public void onItemChanged(CellPath item) {
        // An item at index 2 maps to position 5, its cell row; the header row is not refreshed
        // here.
        this.notifyItemChanged(2 * this.list.indexOf(item.formName) + 1);
    }

    @Override
    public void onDataChanged() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Each item yields two rows, so getItemCount() > 2 below means more than one item.
        return 2 * this.list.items.length;
    }

    @Override
    public int getItemViewType(int i) {
        // Using the position as the view type gives every row its own holder type, so holders are
        // never reused across positions. onCreateViewHolder relies on the type's parity matching
        // the position's.
        return i;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int i) {
        // even positions hold section headers, odd positions the section's cells
        int itemIndex = i / 2;
        FormField current = this.list.items[itemIndex];
        boolean b = i % 2 == 0;
        int textColor;
        if (b) {
            SectionViewHolder holder = (SectionViewHolder) vh;
            if (!current.hasValue() && this.getItemCount() > 2) {
                textColor = this.form.getResources().getColor(R.color.syncapp_text_hint);
            } else {
                textColor = this.form.getResources().getColor(R.color.syncapp_text_3);
            }

            boolean expanded = current.expanded;
            if (holder.showRight) {
                holder.leftButton.setVisibility(View.VISIBLE);
                if (expanded) {
                    // The fold arrow sits at -90 degrees while expanded and 0 otherwise, and only
                    // on headers that have fold controls.
                    holder.leftButton.setRotation(-90);
                } else {
                    holder.leftButton.setRotation(0);
                }
            }

            holder.sectionContainer.setVisibility(View.VISIBLE);
            holder.title.setTextColor(textColor);
            holder.leftButton.setColorFilter(textColor);
            holder.rightButton.setColorFilter(textColor);

            boolean isMulti = this.getItemCount() > 2;
            boolean first = true;
            String text = current.name;
            if (isMulti) {
                // Scans cells that have display text. The first such cell supplies the title if it
                // is read-only text; any later cell supplies it if its lowercased label has a name
                // alias. If the first cell is read-only text but empty, the scan stops and the
                // item name stays.
                for (BoundField cellData : current.getCells()) {
                    BaseField field = cellData.definition;
                    String cellText = cellData.getDisplayText();
                    if (!TextUtils2.isNullOrEmpty(cellText)) {
                        String name = field.getLabel().toLowerCase();
                        if ((!first || !field.isReadOnlyText()) && !ColumnAliases.nameAliases.hasAlias(name)) {
                            first = false;
                        } else {
                            text = field.formatValue(cellData.getModel());
                            break;
                        }
                    } else if (first && field.isReadOnlyText()) {
                        break;
                    }
                }
            }

            // The chosen title still passes through OverrideMap.lookup before display.
            text = OverrideMap.lookup(text);
            holder.title.setText(text);
            AndroidUtils.setLocaleTextDirection(holder.title);

            View view = holder.itemView;
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the height of 0 then hides the header
            // of a lone item.
            if (this.count <= 1 && this.getItemCount() <= 2) {
                view.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
                view.getLayoutParams().height = 0;
            }

            this.applyRowBackground(current, view, true);
        } else {
            ItemViewHolder holder = (ItemViewHolder) vh;
            CellBuilder view = holder.view;
            View panel = view.createView();
            panel.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
            this.applyRowBackground(current, panel, false);

            // Among several items, an expanded one has its cell row collapsed to height 0, and
            // populating is skipped.
            if (current.expanded && this.getItemCount() > 2) {
                panel.getLayoutParams().height = 0;
                return;
            }

            Set<String> cellNames = null;
            // For multi-valued items, the first cell's label is passed to populate as an extra
            // name set.
            if (current.isMultiValued()) {
                cellNames = new LinkedHashSet<>();
                cellNames.add(current.getFirstCell().getLabel());
            }

            // Each bind starts from an empty entry list before populate fills it.
            view.cellList.entries.clear();
            view.populate(current, current.getCellNames(), cellNames);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        boolean b = i % 2 == 0;
        RecyclerView.ViewHolder vh;
        if (b) {
            vh = new SectionViewHolder(this.form, parent, this, this.getItemCount() > 2);
        }
        else {
            SectionListPanel listPanel = new SectionListPanel(this.form, this.formItem.settings);
            // The cell row is a nested RecyclerView built by SectionListPanel, with its vertical
            // scrollbar turned off.
            RecyclerView view = (RecyclerView) listPanel.createView();
            view.setBackgroundColor(this.form.getResources().getColor(R.color.bkg_primary));
            view.setVerticalScrollBarEnabled(false);
            vh = new ItemViewHolder(view, listPanel);
        }

        return vh;
    }

    public final void applyRowBackground(FormField formField, View view, boolean b) {
        // When maxLength is non-null it is used directly as the background color for both rows.
        // Otherwise headers get bkg_secondary and cell rows get bkg_primary.
        Integer colorInt = formField.maxLength;
        int resColor;
        if (colorInt != null) {
            resColor = colorInt;
        } else {
            if (b) {
                resColor = this.form.getResources().getColor(R.color.bkg_secondary);
            } else {
                resColor = this.form.getResources().getColor(R.color.bkg_primary);
            }
        }

        view.setBackgroundColor(resColor);
    }
}
