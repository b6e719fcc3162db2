/*
 * Shows a one-shot table of RPC statistics: name, count, and the min, max and average timing
 * triples from Metrics.rpcStats(). All the work happens in onViewCreated, which sizes each column
 * from its longest text, then builds the header and one row per map key. Nothing here registers
 * for updates, so the table reflects the stats at the moment the view was created. An empty map
 * shows the empty view instead.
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
import java.util.List;
import java.util.Map;

public class RpcFragment extends BaseToolbarFragment {
    public CustomHorizontalScrollView scrollView;
    public EmojiTextView emptyView;
    public LinearLayout headerLayout;
    public LinearLayout detailsLayout;
    public List<String> columnNames;
    public int rowHeight;
    public int[] columnWidths;
    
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
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Each name's position is the column index that cellValue switches on.
        columnNames = Arrays.asList("Rpc", "Count", "MinTime", "MaxTime", "AvgTime");
        
        columnWidths = new int[columnNames.size()];
        
        final Map<String, RpcEntry> rpcStats = Metrics.rpcStats();
        if (!rpcStats.isEmpty()) {
            
            // Each slot starts with the header text, so a column is never narrower than its title.
            // The loop below replaces a slot with any value that has more characters.
            String[] firstEntries = new String[columnNames.size()];
            int j = 0;
            for (String cn : columnNames) {
                firstEntries[j++] = cn;
            }
    
            // Rows follow the map's key iteration order, both here and when the body rows are
            // built below.
            for (String key : rpcStats.keySet()) {
                RpcEntry entry = rpcStats.get(key);
                for (int i=0; i<columnNames.size(); ++i) {
                    Object v = cellValue(entry, i);
                    if (firstEntries[i].length() < v.toString().length()) {
                        firstEntries[i] = v.toString();
                    }
                }
            }
            
            int i=0;
            for (String fe : firstEntries) {
                TextView tv = createCell();
                // Two spaces are appended before measuring, which widens each column by their
                // width; for example "Count" is measured as "Count  ". No extra pixels are added
                // afterwards.
                tv.setText(fe + "  ");
                int w = AndroidUtils.measureTextWidth(tv);
                columnWidths[i] = w;
                ++i;
            }
            
            rowHeight = (int)getResources().getDimension(R.dimen.default_poll_line);
            
            // header
            headerLayout.removeAllViews();
            i=0;
            for (String cn : columnNames) {
                EmojiTextView header = createCell();
                AndroidUtils.setTextAppearanceCompat(getActivity(), header, R.style.TextAppearance_AppCompat_Subhead);
                header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                header.setText(cn);
                // These cells get no margins, unlike the log and stats tables, so cells in
                // adjacent columns touch.
                LinearLayout.LayoutParams cellLP = new LinearLayout.LayoutParams(columnWidths[i], rowHeight);
                header.setLayoutParams(cellLP);
                headerLayout.addView(header);
                ++i;
            }
            
            // details
            detailsLayout.removeAllViews();
            for (String key : rpcStats.keySet()) {
                RpcEntry entry = rpcStats.get(key);
                LinearLayout row = new LinearLayout(getActivity());
                for (int columnIndex=0; columnIndex<columnNames.size(); ++columnIndex) {
                    EmojiTextView cell = createCell();
                    AndroidUtils.setTextAppearanceCompat(getActivity(), cell, R.style.SyncApp_List_Item_Subtitle);
                    cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    LinearLayout.LayoutParams cellLP = new LinearLayout.LayoutParams(columnWidths[columnIndex], rowHeight);
                    cell.setLayoutParams(cellLP);
                    cell.setText(cellValue(entry, columnIndex).toString());
                    // The name column keeps start alignment, while the numeric columns are
                    // right-aligned so their digits line up.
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
    
    /**
     * Maps a column index to the entry's fields, and any index past 4 gives an empty string. The
     * timing columns use describe, so a null triple field prints as "null".
     */
    public final Object cellValue(RpcEntry entry, int columnIndex) {
        if (columnIndex == 0) {
            return entry.name;
        }
        else if (columnIndex == 1) {
            return entry.value;
        }
        else if (columnIndex == 2) {
            return entry.minStats.describe();
        }
        else if (columnIndex == 3) {
            return entry.maxStats.describe();
        }
        else if (columnIndex == 4) {
            return entry.avgStats.describe();
        }
        else {
            return "";
        }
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
}
