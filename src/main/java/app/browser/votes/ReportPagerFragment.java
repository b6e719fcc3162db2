/*
 * Shows the report's selected rows as swipeable text pages with a dot indicator. onCreateView
 * turns each selected key into one FormattedText built from the visible row-axis cells, stores the
 * pages in rows for the adapter, and registers a page listener. That listener keeps currentPage,
 * the subtitle and the dots in step, and share sends the text of the page it points to.
 */
package app.browser.votes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.ActionToolbar;
import app.contact.activity.text.RowTextBuilder;
import app.grid.session.GridSession;
import app.model.ref.OverrideMap;
import app.reports.votes.VotesTabFragment;
import app.sync.model.FormattedText;
import app.sync2.SyncService;
import app.table.cell.TableCellValue;
import app.table.model.Cell;
import app.table.model.CellKey;
import app.table.model.ColumnKey;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.base.comps.HackyViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReportPagerFragment
        extends VotesTabFragment
        implements ActionToolbar.CopyAction, ActionToolbar.ShareAction {
    /**
     * Index into rows of the shown page; it starts at 0 and is changed only by the page listener.
     */
    public int currentPage;
    public List<FormattedText> rows = new ArrayList<FormattedText>();
    public LinearLayout dotsLayout;
    /**
     * Assigned in onCreateView from the report state's source.
     */
    public GridSession reportData;

    @Override
    public void onDataChanged() {
    }

    @Override
    public void updateMenu() {
        toolbar.setTitle(this.getActivity().getResources().getString(R.string.str_selected_rows));
    }

    @Override
    public boolean isFilterEnabled() {
        return true;
    }

    @Override
    public void share() {
        final ActionBarActivityBase activity = (ActionBarActivityBase) getActivity();

        // Shares the current page's plain text, with the app name as subject, through a chooser.
        String text = rows.get(currentPage).text;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, (CharSequence) text);
        activity.startActivity(Intent.createChooser(intent, SyncService.getResources().getString(R.string.str_share)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View root = inflater.inflate(R.layout.browser_table_spannable_text_pager, container, false);

        ViewPager pager = (HackyViewPager) root.findViewById(R.id.views_pager);

        dotsLayout = (LinearLayout) root.findViewById(R.id.pagerDots);
        reportData = (GridSession) getReportState().reportSource;

        ColumnKey rowKey;
        // Each selected key becomes one page; the list is rebuilt each time the view is created.
        rows.clear();
        for (ColumnKey colKey : (Iterable<ColumnKey>) reportData.getColAxis().selection) {
            List<FormattedText> target = rows;

            RowTextBuilder b = new RowTextBuilder();
            // The heading tracker is reset for each page, so every page starts with its own
            // heading.
            String prevDesc = "";
            for (Map.Entry<ColumnKey, Cell> e : reportData.getRowAxis()) {
                rowKey = e.getKey();
                CellKey cellKey = (CellKey) rowKey;

                if (cellKey.hidden) {
                    continue;
                }
                TableCellValue cell = reportData.getCell(rowKey, colKey);

                String desc = cellKey.name;
                // A single key is written as "name: value". Other keys are grouped under a colored
                // "*name*" heading, which is emitted whenever OverrideMap.lookup(name) differs
                // from the previous heading's lookup; the qualifier then labels each value. For
                // example, two consecutive keys whose names look up to the same value share one
                // heading and produce two qualifier lines.
                if (cellKey.isSingle()) {
                    b.appendField(cellKey.name, cell == null ? "" : cell.toString());
                } else {
                    if (!prevDesc.equals(OverrideMap.lookup(desc))) {
                        prevDesc = OverrideMap.lookup(desc);
                        b.appendColored("*" + desc + "*", R.color.color_primary);
                    }
                    b.appendField(cellKey.isSingle() ? "" : cellKey.qualifier, cell == null ? "" : cell.toString());
                }
                // Each visible key ends its own row, whichever branch wrote it.
                b.endRow();
            }
            String text = b.toString();
            target.add(new FormattedText(text));
        }

        // One dot is added per page, but the dot row is shown only when there are at least two
        // pages.
        dotsLayout.setVisibility(rows.size() > 1 ? View.VISIBLE : View.GONE);
        int widthSize = this.getActivity().getResources().getDimensionPixelSize(R.dimen.default_half_gap);
        for (int i = 0; i < rows.size(); i++) {
            View dot = ActivityLauncher.addBulletCircle(widthSize, dotsLayout);
            dot.setEnabled(true);
        }
        // A disabled dot marks the current page, so the first dot starts disabled to match page 0.
        dotsLayout.getChildAt(0).setEnabled(false);

        PagerAdapter adapter = new ReportPagerFragment.SpannablePagerAdapter();
        pager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                if (toolbar != null) {
                    // For position 1 of five pages the subtitle reads "2 / 5"; a single page gets
                    // an empty subtitle. The subtitle changes only on page selection.
                    String text = rows.size() == 1 ? "" : (position + 1) + " / " + rows.size();
                    toolbar.setSubtitle(text);
                }
                // Every dot is re-enabled first, so only the selected page's dot ends up disabled.
                for (int i = 0; i < dotsLayout.getChildCount(); i++) {
                    dotsLayout.getChildAt(i).setEnabled(true);
                }
                dotsLayout.getChildAt(position).setEnabled(false);
            }
        });
        return root;
    }

    /**
     * Serves the pages in rows; each page's view doubles as its key object.
     */
    public class SpannablePagerAdapter extends PagerAdapter {

        // page count
        @Override
        public int getCount() {
            return rows.size();
        }

        // removes a page view
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        // creates a page view
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflates a page, shows its spannable text and adds it to the container, returning
            // the view so isViewFromObject can match it by identity and destroyItem can remove it.
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.spannable_text_pager_item, container, false);
            FormattedText s = rows.get(position);
            TextView tv = (TextView) v.findViewById(R.id.textView);
            tv.setText(s.spannable);
            container.addView(v);
            return v;
        }

        // whether the view belongs to the page object
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
