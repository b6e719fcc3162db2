/*
 * Fills the report menu tab with options. onCreateView fills a vertical container with one
 * clickable text per available view, each handing over to the BrowserPollVotes activity. The list
 * and the table are always offered. The report entry appears only when the server state holds
 * polylines, cluster items, a PDF or non-empty HTML. The options are built once per view creation,
 * so onDataChanged does nothing.
 */
package app.browser.votes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.browser.report.list.ListFragment;
import app.core.model.web.WebFormItem;
import app.grid.session.GridSession;
import app.reports.votes.VotesTabFragment;
import app.ui.AndroidUtils;

import com.lorvalix.R;
import com.lorvalix.view.browser.reports.votes.BrowserPollVotes;

/**
 * The ways the report can be shown: the vote list, the table, and the map, HTML or PDF report
 * when the server sent one. Picking one opens it.
 */
public class ReportOptionsFragment extends VotesTabFragment {

    public LinearLayout options;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.browser_reports_options, container, false);
        options = (LinearLayout) root.findViewById(R.id.container);
        // Final so the click listeners below can capture it.
        final BrowserPollVotes activity = getVotesActivity();
        addOption(R.string.str_list, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showFragment(new ListFragment());
            }
        });
        addOption(R.string.str_table, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showPollFragment();
            }
        });
        // The report source must be a GridSession; a null server state means no report option.
        WebFormItem serverState = ((GridSession) getReportState().reportSource).getServerState();
        if (serverState != null && (serverState.polylines != null || serverState.clusterItems != null
                || serverState.hasPdf() || (serverState.htmlReport != null && !serverState.htmlReport.isEmpty()))) {
            addOption(R.string.str_report, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.showReportContent();
                }
            });
        }
        return root;
    }

    /**
     * Uses the options container, so it can only run after onCreateView has inflated it.
     */
    public final void addOption(int titleRes, View.OnClickListener listener) {
        TextView option = new TextView(getActivity());
        // 16 dp on every side gives each option a larger touch area.
        int gap = AndroidUtils.dpToPx(16);
        option.setPadding(gap, gap, gap, gap);
        option.setText(titleRes);
        option.setOnClickListener(listener);
        options.addView(option);
    }

    @Override
    public void updateMenu() {
        // Only the title is set; this tab changes no menu items.
        toolbar.setTitle(getString(R.string.str_report));
    }

    @Override
    public void onDataChanged() {
    }
}
