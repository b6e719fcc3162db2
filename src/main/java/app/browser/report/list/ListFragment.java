/*
 * Shows the report's vote list in a tab. It reuses the VoteListData cached on the shared
 * ReportState, or builds it on first use, and renders it through ReportListAdapter. It then shows
 * either an empty placeholder or the list. The table action hands control back to the activity's
 * poll fragment.
 */
package app.browser.report.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import app.contact.activity.ActionToolbar;
import app.reports.votes.ReportState;
import app.reports.votes.VotesTabFragment;

import com.lorvalix.R;

import java.util.List;

public class ListFragment extends VotesTabFragment implements ActionToolbar.TableReportAction, ActionToolbar.LocationReportAction {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ReportState data = getReportState();
        // The list data lives on the ReportState, so it is built once and reused when this tab's
        // view is recreated.
        if (data.voteList == null) {
            data.voteList = new VoteListData(data);
        }
        VoteListData voteList = data.voteList;
        ReportListAdapter listAdapter = new ReportListAdapter(getVotesActivity(), voteList);
        View mainView = listAdapter.createView(false);
        View emptyView = mainView.findViewById(R.id.emptyView);
        List<String> names = voteList.getNames();
        List<String> dates = voteList.getDates();
        // The placeholder shows only when both id lists are null or empty; a single non-empty list
        // is enough to show the list with the primary background.
        if ((names == null || names.isEmpty()) &&
                (dates == null || dates.isEmpty())) {
            emptyView.setVisibility(View.VISIBLE);
        }
        else {
            emptyView.setVisibility(View.GONE);
            mainView.findViewById(R.id.mainList).setBackgroundResource(R.color.bkg_primary);
        }
        return mainView;
    }
    @Override
    public void updateMenu() {
        // This tab hides the location and table items of the shared report menu.
        Menu menu = toolbar.toolbar.getMenu();
        menu.findItem(R.id.menu_location_report).setVisible(false);
        menu.findItem(R.id.menu_table_report).setVisible(false);
    }
    @Override
    public void showTableReport() {
        getVotesActivity().showPollFragment();
    }

    @Override
    public void onDataChanged() {

    }
}
