/*
 * Base class for the tabs of a report screen hosted by BrowserPollVotes. It styles the toolbar,
 * sets its title and lets each tab adjust the shared menu through updateMenu. Subclasses reach the
 * shared ReportState through the activity, so they work only while attached to a BrowserPollVotes.
 */
package app.reports.votes;

import app.browser.votes.ReportOptionsFragment;
import app.contact.activity.ActionToolbar;
import app.contact.activity.BaseToolbarFragment;
import app.form.logic.Marker;
import app.form.logic.Template;

import com.lorvalix.R;
import com.lorvalix.view.browser.reports.votes.BrowserPollVotes;

public abstract class VotesTabFragment extends BaseToolbarFragment {

    @Override
    public final void createToolbar(int id) {
        super.createToolbar(id);
        ActionToolbar toolbar = this.toolbar;
        toolbar.setNavigationIconRes(R.drawable.ic_ab_arrow_back);
        toolbar.applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);
        ReportState data = getReportState();
        Marker template = data.source;
        // Whenever a source is set, the template's schema text is used in place of the report
        // title; the source must then be a Template.
        String title = template != null ?
                ((Template) template).getSchema().plainText :
                data.title;
        toolbar.setTitle(title);
        // Runs after the toolbar exists, because subclasses read toolbar.toolbar or call
        // setMenuItemVisible on it.
        updateMenu();
    }

    /**
     * The report tabs share the general menu; the toolbar keeps the items each tab handles.
     */
    @Override
    public int getMenuResource() {
        return R.menu.selector_activity;
    }

    public void showReportOptions() {
        getVotesActivity().showFragment(new ReportOptionsFragment());
    }

    public BrowserPollVotes getVotesActivity() {
        return ((BrowserPollVotes) getActivity());
    }

    public ReportState getReportState() {
        return getVotesActivity().reportModel;
    }

    public abstract void updateMenu();

    public boolean isFilterEnabled() {
        return false;
    }

    public abstract void onDataChanged();

    public void refresh() {
        // Before createToolbar has run, the toolbar is null and the menu update is skipped.
        if (toolbar != null) {
            updateMenu();
        }
    }
}
