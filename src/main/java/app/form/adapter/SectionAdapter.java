/*
 * Fills a RecyclerView with form rows, each drawn by its own SectionOptionPanel on the shared
 * ColumnMeasurer. The TriState taken from that measurer sets both the row count and which
 * FormField each position resolves to. Both change callbacks call measure() before
 * notifyDataSetChanged, so rows rebind against fresh measurements.
 */
package app.form.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.form.cell.CellBuilder;
import app.form.cell.ColumnMeasurer;
import app.form.cell.TriState;
import app.form.state.CellPath;
import app.form.state.FormField;
import app.sync2.SyncService;
import form.section.rows.SectionOptionPanel;

import com.lorvalix.R;

public class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemChangeListener {
    public final ColumnMeasurer model;
    public final TriState options;

    public SectionAdapter(ColumnMeasurer model) {
        this.model = model;
        options = model.valueState;
    }

    @Override
    public void onItemChanged(CellPath path) {
        try {
            model.measure();
            notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    @Override
    public void onDataChanged() {
        model.measure();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // While the TriState is undefined, every item of the model gets a row; otherwise exactly
        // one row shows, resolved at position 0.
        return options.isUndefined() ? model.model.items.length : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FormField option = options.resolve(model.model, position);
        CellBuilder renderer = ((ItemViewHolder) holder).view;

        // Child 0 of the panel's layout is taken as the title: regular text colour when the field
        // has a value, hint colour when it has none.
        TextView title = (TextView) ((LinearLayout) renderer.createView()).getChildAt(0);
        if (title != null) {
            if (option.hasValue()) {
                title.setTextColor(SyncService.getResources().getColor(R.color.syncapp_text_3));
            } else {
                title.setTextColor(SyncService.getResources().getColor(R.color.syncapp_text_hint));
            }
        }

        // The entries are cleared first so that a rebind does not pile new cells onto the cells
        // from the last bind.
        renderer.cellList.entries.clear();
        renderer.populate(option, option.getCellNames(), null);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int index) {
        FormField option = options.resolve(model.model, index);
        SectionOptionPanel renderer = new SectionOptionPanel(model, option.index);

        return new ItemViewHolder(renderer.createView(), renderer);
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so holders are never shared between rows and
        // onCreateViewHolder receives the position as its index.
        return position;
    }
}
