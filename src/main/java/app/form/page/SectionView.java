/*
 * Draws either the header or the footer area of a section page, chosen by isHeader. The
 * constructor binds that area's list, layout and container. populate fills them from the
 * neighbouring field in the section's group. Each populate call builds a new ColumnMeasurer and
 * SectionRowPanel, puts the panel's view at the top of the layout and gives the list a new
 * SectionAdapter on the same measurer.
 */
package app.form.page;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.contact.activity.ActionBarActivityBase;
import app.form.adapter.SectionAdapter;
import app.form.cell.ColumnMeasurer;
import app.form.cell.TriState;
import app.form.state.FormField;
import app.form.state.RowGroup;
import app.form.state.Siblings;
import app.sync2.SyncService;
import app.ui.cell.FormMetrics;
import form.section.rows.SectionRowPanel;

import com.lorvalix.R;

public class SectionView {
    public ActionBarActivityBase env;
    public SelectorFormBridge state;
    public RowGroup section;

    public boolean isHeader;
    public RecyclerView list;
    public FrameLayout container;
    public LinearLayout layout;

    public SectionView(ActionBarActivityBase env, SelectorFormBridge state, RowGroup section, View parent, boolean isHeader) {
        this.env = env;
        this.state = state;
        this.section = section;
        this.isHeader = isHeader;
        // prepare UI stuff

        if (isHeader) {
            bindViews(parent, R.id.headerList, R.id.headerLayout, R.id.headerContainer);
        } else {
            bindViews(parent, R.id.footerList, R.id.footerLayout, R.id.footerContainer);
        }

        // This has to come after bindViews, because bindViews is where list is assigned.
        list.setNestedScrollingEnabled(false);
    }

    public final void bindViews(View parent, int listID, int layoutID, int containerID) {
        list = SelectorFragment.setupRecyclerView(env, parent, listID);
        layout = (LinearLayout) parent.findViewById(layoutID);
        container = (FrameLayout) parent.findViewById(containerID);
        SelectorFragment.applyBackground(section, container);
    }

    public void populate() {
        Siblings siblings = section.getGroup();
        FormField target = isHeader ? siblings.previous : siblings.next;

        // With no neighbour nothing is touched, so earlier content stays; SelectorFragment hides
        // the container in that case.
        if (target != null) {
            boolean canEdit = state.manager.settings.enabled;
            FormMetrics metrics = state.manager.settings;

            TriState triState = new TriState();
            // The measurer's TriState records which side is drawn, true for the header.
            triState.state = isHeader;
            ColumnMeasurer model = new ColumnMeasurer(env, metrics, section, triState, canEdit);
            SectionRowPanel painter = new SectionRowPanel(model);

            View current = painter.createView();
            painter.populate(target, target.getCellNames(), null);
            painter.onChanged();

            // Index 0 holds the panel from the previous call. For example, a layout holding [list]
            // becomes [panel, list], and the next call removes the old panel before it adds the
            // new one.
            if (layout.getChildCount() > 1) layout.removeViewAt(0);
            layout.addView(current, 0);
            list.setAdapter(new SectionAdapter(model));
            layout.invalidate();
        }
    }
}
