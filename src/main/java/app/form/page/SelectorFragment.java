/*
 * Shows one section of a selector form in one of two modes: an expanded list of rows from a
 * SelectorAdapter, or, for a collapsed section, a detail panel for the first field above a
 * SectionAdapter row list. onCreateView binds the views and HeaderFooter. rebuild then picks the
 * mode, swaps the adapters and sets header and footer visibility. refresh and refreshRenderer
 * redraw the current mode without rebuilding it. state, env and section must be set before the
 * view is created, because these paths read them.
 */
package app.form.page;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.contact.activity.ActionBarActivityBase;
import app.form.adapter.ItemChangeListener;
import app.form.adapter.SectionAdapter;
import app.form.adapter.SelectorAdapter;
import app.form.cell.ColumnMeasurer;
import app.form.cell.TriState;
import app.form.state.FormField;
import app.form.state.RowGroup;
import app.form.state.Siblings;
import app.sync2.SyncService;
import app.ui.cell.FormMetrics;
import form.section.rows.SectionRowPanel;

import com.lorvalix.R;

public class SelectorFragment extends Fragment {
    public SelectorFormBridge state;
    public ActionBarActivityBase env;
    public RowGroup section;

    public RecyclerView sectionList;
    public RecyclerView tableRowList;
    public LinearLayout tableLayout;
    public View tableRowListScroll;
    public HeaderFooter headers;
    public SectionRowPanel renderer;
    public RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    /**
     * Also used by SectionView: finds the RecyclerView by id and gives it a fixed size and a
     * vertical LinearLayoutManager.
     */
    public static RecyclerView setupRecyclerView(ActionBarActivityBase env, View view, int id) {
        RecyclerView list = (RecyclerView) view.findViewById(id);
        list.setHasFixedSize(true);

        LinearLayoutManager manager = new LinearLayoutManager(env, LinearLayoutManager.VERTICAL, false);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(manager);

        return list;
    }

    public static void applyBackground(RowGroup section, View surface) {
        // getCount is used as a colour here; when it is null, the view keeps its layout
        // background.
        if (section.getCount() != null) surface.setBackgroundColor(section.getCount());
    }

    public void refresh() {
        // adapter stays null until rebuild has run, so a refresh before that does nothing. The
        // cast needs whichever adapter rebuild installed to implement ItemChangeListener.
        if (adapter != null) {
            ((ItemChangeListener) adapter).onDataChanged();

            if (section.collapsed && renderer != null) {
                renderer.onChanged();
                tableLayout.invalidate();
            }

            headers.refresh();
        }
    }

    public void rebuild() {
        // sectionList is only assigned in onCreateView, so calls made before the view exists are
        // ignored.
        if (sectionList != null && section != null) {
            // UI stuff
            FormMetrics metrics = state.manager.settings;
            if (section.collapsed) {
                ColumnMeasurer detailModel = new ColumnMeasurer(env, metrics, section, new TriState(), metrics.enabled);

                // The collapsed mode takes the first item as the detail field, so the measurer's
                // model must hold at least one item.
                FormField parent = detailModel.model.items[0];
                renderer = new SectionRowPanel(detailModel);
                LinearLayout current = (LinearLayout) renderer.createView();
                current.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
                current.setBackgroundColor(env.getResources().getColor(R.color.bkg_secondary));

                TextView title = (TextView) current.getChildAt(0);
                if (title != null) title.setTypeface(null, Typeface.NORMAL);

                renderer.populate(parent, parent.getCellNames(), null);
                renderer.onChanged();

                // swap in new detail
                if (tableLayout.getChildCount() > 1) tableLayout.removeViewAt(0);
                // Before this add, any detail panel from an earlier rebuild is removed from index
                // 0, and later children keep their place.
                tableLayout.addView(current, 0);

                // now add the rows
                adapter = new SectionAdapter(detailModel);
                // The row list shares detailModel with the detail panel, so its change callbacks
                // re-measure the same model the panel draws from.
                tableRowList.setAdapter(adapter);
                applyBackground(section, tableRowListScroll);

                tableRowListScroll.setVisibility(View.VISIBLE);
                sectionList.setVisibility(View.GONE);
                // Detaching the hidden list's adapter leaves only one adapter bound, the one held
                // in the adapter field.
                sectionList.setAdapter(null);
                tableLayout.invalidate();
            } else {
                adapter = new SelectorAdapter(env, section, state);
                sectionList.setAdapter(adapter);
                applyBackground(section, sectionList);

                tableRowListScroll.setVisibility(View.GONE);
                sectionList.setVisibility(View.VISIBLE);
                tableRowList.setAdapter(null);
            }

            headers.refresh();

            // show the header and footer containers only for a present, not hidden row
            Siblings siblings = headers.section.getGroup();
            FormField header = siblings.previous;
            headers.header.container.setVisibility(header != null && !header.isReadOnly() ? View.VISIBLE : View.GONE);
            FormField footer = siblings.next;
            headers.footer.container.setVisibility(footer != null && !footer.isReadOnly() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.selector_form_page, container, false);

        // select lists
        sectionList = setupRecyclerView(env, view, R.id.sectionList);
        sectionList.setNestedScrollingEnabled(false);

        tableRowList = setupRecyclerView(env, view, R.id.tableRowList);
        // Only the collapsed row list takes part in nested scrolling; the expanded list and the
        // header and footer lists have it turned off.
        tableRowList.setNestedScrollingEnabled(true);

        // collapsed view
        tableLayout = (LinearLayout) view.findViewById(R.id.tableLayout);
        tableRowListScroll = view.findViewById(R.id.tableRowListScroll);

        // header footer
        headers = new HeaderFooter(env, state, section, view);

        // HeaderFooter has to exist before this call, because rebuild refreshes it and reads its
        // section.
        rebuild(); // set up based on section type
        return view;
    }

    // refreshing the collapsed renderer
    public void refreshRenderer() {
        // The same redraw as the collapsed part of refresh, without notifying the adapter or
        // refreshing the headers.
        if (section.collapsed && renderer != null) {
            renderer.onChanged();
            tableLayout.invalidate();
        }
    }
}
