/*
 * Shows a FormEntries list as one RecyclerView row per entry. The constructor inflates its own
 * RecyclerView, gives it a vertical linear layout and attaches this adapter, so callers take
 * recyclerView from here to place it on screen. Each holder wraps a FormRow, and binding hands the
 * shared entries and the position to that row.
 */
package app.kvp.form;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.lorvalix.R;

public class FormAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public FormEntries entries;
    public Activity activity;
    public final RecyclerView recyclerView;

    public FormAdapter(Activity activity, FormEntries entries) {
        this.activity = activity;
        this.entries = entries;

        recyclerView = (RecyclerView) LayoutInflater.from(activity).inflate(R.layout.base_recycler_view, null, false);
        LinearLayoutManager recyclerLayout = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerLayout.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(recyclerLayout);
        recyclerView.setAdapter(this);
    }

    @Override
    public int getItemCount() {
        // entries must be non-null, since the count is read from it directly.
        return entries.getCount();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FormViewHolder fvh = (FormViewHolder)holder;
        fvh.row.bind(entries, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is one view type, so viewType is not consulted.
        return new FormViewHolder(new FormRow(activity, parent));
    }

    public static class FormViewHolder extends RecyclerView.ViewHolder {

        public final FormRow row;

        public FormViewHolder(FormRow row) {
            super(row.rowView);
            this.row = row;
        }
    }
}
