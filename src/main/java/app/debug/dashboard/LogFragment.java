/*
 * Shows the app's in-memory log as a scrollable table of time, level, message and stack trace,
 * newest entry first. onViewCreated fixes the four columns and calls buildTable. buildTable takes
 * AppLogger's entries, sorts them, sizes each column from its longest text and rebuilds the header
 * and row views from scratch. While resumed, the fragment is AppLogger's single listener, and
 * requestRebuild lets a caller on another thread run buildTable on the UI thread. An empty
 * snapshot swaps the table for the empty view.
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

import app.util.DateUtils2;
import app.ui.AndroidUtils;
import app.ui.AppLogger;
import app.contact.activity.BaseToolbarFragment;

import com.lorvalix.R;
import com.lorvalix.view.base.CustomHorizontalScrollView;
import com.lorvalix.view.base.emoji.EmojiTextView;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LogFragment extends BaseToolbarFragment implements AppLogger.LogListener {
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
        // buildTable fills or toggles the four views found here, so it cannot run before this
        // method.
        View v = inflater.inflate(R.layout.debug_dashboard_fragment, null);
        scrollView = v.findViewById(R.id.horizontalScroll);
        emptyView = v.findViewById(R.id.emptyView);
        headerLayout = v.findViewById(R.id.columnHeader);
        detailsLayout = v.findViewById(R.id.details);
        return v;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Only the resumed fragment stays registered, so log events reach this table only while
        // the page is in the foreground. Clearing the static field also stops it from holding a
        // paused fragment.
        AppLogger.listener = null;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        AppLogger.listener = this;
    }
    
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The order here is the column index that cellValue switches on: 0 time, 1 level (the
        // entry tag), 2 message, 3 throwable.
        columnNames = Arrays.asList("Time", "Level", "Message", "Throwable");
        
        columnWidths = new int[columnNames.size()];
        
        buildTable();
    }
    
    public final EmojiTextView createCell() {
        // Horizontal padding and minimum width come from dimension resources, so even a short cell
        // is at least the double-button size wide.
        int spacing = (int) getResources().getDimension(R.dimen.default_min_gap);
        final int minWidth = (int) getResources().getDimension(R.dimen.default_double_button_size);
        EmojiTextView cell = new EmojiTextView(getContext());
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(spacing, 0, spacing, 0);
        cell.setMinimumWidth(minWidth);
        cell.setTypeface(Typeface.DEFAULT);
        
        return cell;
    }
    
    public final void buildTable() {
        // The sort below reorders, in place, whatever list this call returns.
        List<AppLogger.LogEntry> entries = AppLogger.snapshotEntries();
        if (!entries.isEmpty()) {
            Collections.sort(entries, new ReverseEntryComparator(this));
            
            // Each slot starts as the header text and ends as the longest string in its column, so
            // a column is never narrower than its title. For example, the header "Level" (5 chars)
            // loses to a tag "NETWORK" (7 chars).
            String[] firstEntries = new String[columnNames.size()];
            int j = 0;
            for (String cn : columnNames) {
                firstEntries[j++] = cn;
            }
            
            for (AppLogger.LogEntry entry : entries) {
                for (int i=0; i<columnNames.size(); ++i) {
                    Object v = cellValue(entry, i);
                    // Length is counted in characters, not pixels, and a value of equal length
                    // keeps the earlier string.
                    if (firstEntries[i].length() < v.toString().length()) {
                        firstEntries[i] = v.toString();
                    }
                }
            }
            
            int i=0;
            for (String fe : firstEntries) {
                TextView tv = createCell();
                tv.setText(fe);
                int w = AndroidUtils.measureTextWidth(tv);
                // The measured width plus 5 px becomes the fixed width of both the header cell and
                // the body cells in that column, which keeps them aligned.
                columnWidths[i] = w + 5;
                ++i;
            }
            
            rowHeight = (int)getResources().getDimension(R.dimen.default_poll_line);
            
            // header
            headerLayout.removeAllViews();
            // Body cells below use the same quarter-gap margin on each side, so header and body
            // columns line up.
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
            detailsLayout.removeAllViews();
            final int mmGap = (int)getActivity().getResources().getDimension(R.dimen.default_quarter_gap);
            // Builds one horizontal LinearLayout per entry in sorted order, so the first row is
            // the newest entry.
            for (int rowIndex = 0; rowIndex<entries.size(); ++rowIndex) {
                AppLogger.LogEntry entry = entries.get(rowIndex);
                LinearLayout row = new LinearLayout(getActivity());
                for (int columnIndex=0; columnIndex<columnNames.size(); ++columnIndex) {
                    EmojiTextView cell = createCell();
                    AndroidUtils.setTextAppearanceCompat(getActivity(), cell, R.style.SyncApp_List_Item_Subtitle);
                    cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    LinearLayout.LayoutParams cellLP = new LinearLayout.LayoutParams(columnWidths[columnIndex], rowHeight);
                    cellLP.setMargins(mmGap, 0, mmGap, 0);
                    cell.setLayoutParams(cellLP);
                    cell.setText(cellValue(entry, columnIndex).toString());
                    // Overrides the CENTER gravity set in createCell, so body text starts at the
                    // cell's leading edge and is vertically centred.
                    cell.setGravity(Gravity.CENTER_VERTICAL);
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
     * Posts buildTable to the UI thread because it touches views. The fragment must still be
     * attached, since getActivity() is dereferenced here.
     */
    public void requestRebuild() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                buildTable();
            }
        });
    }
    
    /**
     * Returns one cell's text by column index. Indices outside 0 to 3, and column 3 when the entry
     * has no cause, give an empty string.
     */
    public final Object cellValue(AppLogger.LogEntry entry, int columnIndex) {
        if (columnIndex == 0) {
            return DateUtils2.formatDateTime(entry.timestamp);
        }
        else if (columnIndex == 1) {
            return entry.tag;
        }
        else if (columnIndex == 2) {
            return entry.text;
        }
        else if (columnIndex == 3 && entry.cause != null) {
            try {
                StringBuilder sb = new StringBuilder(200);
                // The stack trace is written through a PrintWriter over a BufferedWriter into a
                // StringWriter. Both flushes are needed so every buffered character reaches the
                // StringWriter before it is read.
                StringWriter stringwriter = new StringWriter(1000);
                BufferedWriter bufferedwriter = new BufferedWriter(stringwriter);
                PrintWriter errPrintStream = new PrintWriter(bufferedwriter);
                entry.cause.printStackTrace(errPrintStream);
                errPrintStream.flush();
                bufferedwriter.flush();
                sb.append(stringwriter.toString());
                return sb.toString();
            }
            catch (IOException ioexc) {
            }
        }
        
        return "";
    }
}
