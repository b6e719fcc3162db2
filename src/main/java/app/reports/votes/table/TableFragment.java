/*
 * Shows the report's table tab by inflating a fixed layout; it changes no toolbar items and does
 * nothing when the data changes.
 */
package app.reports.votes.table;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.reports.votes.VotesTabFragment;

import com.lorvalix.R;

public class TableFragment extends VotesTabFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.browser_reports_votes_table, container, false);
    }

    @Override
    public void updateMenu() {

    }

    @Override
    public void onDataChanged() {

    }
}
