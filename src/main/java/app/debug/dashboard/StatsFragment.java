/*
 * Shows one metrics table whose columns and data source are chosen by the title passed to
 * newInstance. onViewCreated picks the column names from the title. buildTable then fetches rows
 * from Metrics, sizes the columns from their longest text and rebuilds the header and body views.
 * Rows are lists of values read by position, not by column name. The "Network" page registers
 * itself as Metrics.currentNetwork while resumed, and buildTable is public so RefreshRunnable can
 * rerun it.
 */
package app.debug.dashboard;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.client.sync2.metrics.Metrics;
import app.ui.AndroidUtils;
import app.contact.activity.BaseToolbarFragment;

import com.lorvalix.R;
import com.lorvalix.view.base.CustomHorizontalScrollView;
import com.lorvalix.view.base.emoji.EmojiTextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class StatsFragment extends BaseToolbarFragment implements Metrics.MetricMarker {
    public CustomHorizontalScrollView scrollView;
    public EmojiTextView emptyView;
    public LinearLayout headerLayout;
    public LinearLayout detailsLayout;
    public List<String> columnNames;
    public int rowHeight;
    public int[] columnWidths;
    public String title;
    /**
     * Holds the last fetched rows. A title with no matching case in buildTable leaves this
     * unchanged, and while it is still null the empty view shows.
     */
    public List<List<Object>> rows = null;
    
    /**
     * The title travels in the arguments Bundle, and onViewCreated reads it back from
     * getArguments().
     */
    public static StatsFragment newInstance(String title) {
        StatsFragment rv = new StatsFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        rv.setArguments(args);
        return rv;
    }
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.debug_dashboard_fragment,null);
        scrollView = v.findViewById(R.id.horizontalScroll);
        emptyView = v.findViewById(R.id.emptyView);
        headerLayout = v.findViewById(R.id.columnHeader);
        detailsLayout = v.findViewById(R.id.details);
        return v;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Only the Network page takes part in this registration; other titles never touch
        // Metrics.currentNetwork.
        if ("Network".equalsIgnoreCase(title)) {
            Metrics.currentNetwork = null;
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if ("Network".equalsIgnoreCase(title)) {
            Metrics.currentNetwork = this;
        }
    }
    
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // title must be set before buildTable, whose switch on it runs at the end of this method.
        title = getArguments().getString("title");
        
        if (title != null && title.equalsIgnoreCase("Network")) {
            columnNames = Arrays.asList("Name", "Count");
        }
        else {
            // Recognised titles get two leading columns named for their kind plus three timing
            // columns, five in all. An unmatched title gets only the three timing columns.
            columnNames = new LinkedList<>();
            
            if (title != null && title.equalsIgnoreCase("Http")) {
                columnNames.addAll(Arrays.asList("Rest", "Count"));
            }
            else if (title != null && (title.equalsIgnoreCase("Upload") || title.equalsIgnoreCase("Download"))) {
                columnNames.addAll(Arrays.asList("Kind", "Count"));
            }
            else if (title != null && (title.equalsIgnoreCase("Task"))) {
                columnNames.addAll(Arrays.asList("Name", "Count"));
            }
            else if (title != null && (title.equalsIgnoreCase("Loaders") || title.equalsIgnoreCase("Post Loaders"))) {
                columnNames.addAll(Arrays.asList("Module", "Count"));
            }

            columnNames.addAll(Arrays.asList("MinTime", "MaxTime", "AvgTime"));
        }
        
        columnWidths = new int[columnNames.size()];
        
        buildTable();
    }
    
    public final EmojiTextView createCell() {
        int spacing = (int) getResources().getDimension(R.dimen.default_min_gap);
        final int minWidth = (int) getResources().getDimension(R.dimen.default_double_button_size);
        EmojiTextView cell = new EmojiTextView(getContext());
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(spacing, 0, spacing, 0);
        cell.setMinimumWidth(minWidth);
        cell.setTypeface(Typeface.DEFAULT);
        
        return cell;
    }
    
    public void buildTable() {
        switch (title) {
            case "Http":
                rows = Metrics.rowsByKind("Http");
                break;
            case "Upload":
                rows = Metrics.rowsByKind("Upload");
                break;
            case "Download":
                rows = Metrics.rowsByKind("Download");
                break;
            case "Task":
                rows = Metrics.rowsByKind("Task");
                break;
            case "Loaders":
                // The "Loaders" and "Post Loaders" titles ask Metrics for the kinds "Loader" and
                // "PostLoader", not their own title text.
                rows = Metrics.rowsByKind("Loader");
                break;
            case "Post Loaders":
                rows = Metrics.rowsByKind("PostLoader");
                break;
            case "Network":
                rows = Metrics.networkRows();
                // Network rows are sorted by element 1, which is the name shown in the first
                // column.
                Collections.sort(rows, new SecondColumnComparator(this));
                break;
        }
        if (rows != null && !rows.isEmpty()) {
            
            String[] firstEntries = new String[columnNames.size()];
            int j = 0;
            for (String cn : columnNames) {
                firstEntries[j++] = cn;
            }
            
            // five-column tables read the count from index 6, other tables skip the first row value
            for (List<Object> entry : rows) {
                for (int i=0; i<columnNames.size(); ++i) {
                    // Maps column i to a row element. With five columns, i 0→1, 1→6, 2→2, 3→3 and
                    // 4→4, so such rows need at least seven elements. With fewer columns, column i
                    // reads element i+1, so a Network row shows elements 1 and 2.
                    String v = entry.get(columnNames.size() == 5 && i >= 1 ? (i == 1 ? i+5 : i) : i+1).toString();
                    if (firstEntries[i].length() < v.length()) {
                        firstEntries[i] = v;
                    }
                }
            }
            
            int i=0;
            for (String fe : firstEntries) {
                TextView tv = createCell();
                tv.setText(fe);
                int w = AndroidUtils.measureTextWidth(tv);
                // The measured width of the longest text plus 5 px fixes the width of the header
                // cell and every body cell in that column.
                columnWidths[i] = w + 5;
                ++i;
            }
            
            rowHeight = (int)getResources().getDimension(R.dimen.default_poll_line);
            
            // header
            headerLayout.removeAllViews();
            final int midGap = (int)getActivity().getResources().getDimension(R.dimen.default_quarter_gap);
            i=0;
            for (String cn : columnNames) {
                EmojiTextView header = createCell();
                AndroidUtils.setTextAppearanceCompat(getActivity(), header, R.style.TextAppearance_AppCompat_Subhead);
                header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                header.setText(cn);
                LinearLayout.LayoutParams cellLP = new LinearLayout.LayoutParams(columnWidths[i], rowHeight);
                cellLP.setMargins(midGap, 0, midGap, 0);
                header.setLayoutParams(cellLP);
                headerLayout.addView(header);
                ++i;
            }
            
            // details
            List<List<Object>> curRows = rows;
            detailsLayout.removeAllViews();
            final int mmGap = (int)getActivity().getResources().getDimension(R.dimen.default_quarter_gap);
            for (int rowIndex = 0; rowIndex<curRows.size(); ++rowIndex) {
                List<Object> entry = curRows.get(rowIndex);
                LinearLayout row = new LinearLayout(getActivity());
                for (int columnIndex=0; columnIndex<columnNames.size(); ++columnIndex) {
                    EmojiTextView cell = createCell();
                    AndroidUtils.setTextAppearanceCompat(getActivity(), cell, R.style.SyncApp_List_Item_Subtitle);
                    cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    LinearLayout.LayoutParams cellLP = new LinearLayout.LayoutParams(columnWidths[columnIndex], rowHeight);
                    cellLP.setMargins(mmGap, 0, mmGap, 0);
                    cell.setLayoutParams(cellLP);
                    // Uses the same index mapping as the width pass, so each cell shows the value
                    // its width was sized from.
                    String value = entry.get(columnNames.size() == 5 && columnIndex >= 1 ? (columnIndex == 1 ? columnIndex+5 : columnIndex) : columnIndex+1).toString();
                    // Strips "Module." so that, for example, "Module.Contacts" shows as
                    // "Contacts". replace removes every occurrence of the text, not only the
                    // leading one.
                    if (value.startsWith("Module.")) {
                        value = value.replace("Module.", "");
                    }
                    cell.setText(value);
                    // The first column keeps start alignment and the rest are right-aligned,
                    // matching the RPC table's layout.
                    cell.setGravity(columnIndex == 0 ? Gravity.CENTER_VERTICAL :Gravity.END | Gravity.CENTER_VERTICAL);
                    row.addView(cell);
                }
                
                detailsLayout.addView(row);
            }
            emptyView.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }
        else {
            emptyView.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
        }
    }
}
