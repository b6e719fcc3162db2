/*
 * Builds the debug dashboard's pages and binds them to the activity's pager and tab strip, all in
 * the constructor. The title string array drives both the tab labels and the page count. The
 * fragment list is filled in a fixed order: an RPC table first, then seven stats tables keyed by
 * titles 1 to 7, then the log table last.
 */
package app.debug.dashboard;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.lorvalix.R;
import com.lorvalix.view.base.comps.IconTabLayout;
import com.lorvalix.view.base.comps.NonSwipeAbleViewPager;
import com.lorvalix.view.debug.DebugDashboardActivity;

import java.util.ArrayList;
import java.util.List;

public class DashboardPagerAdapter extends FragmentPagerAdapter {
    /**
     * A fragment's index in this list is its page position, because getItem reads the list
     * directly. The order of the adds below therefore sets which page each tab shows.
     */
    public List<Fragment> fragments = new ArrayList<>();
    public String[] titles;
    
    public DashboardPagerAdapter(DebugDashboardActivity activity) {
        super(activity.getSupportFragmentManager());
        
        Resources resources = activity.getResources();
        // The constructor reads titles up to index 7, so the array needs at least eight entries.
        // Nine entries match the nine fragments added here.
        titles = resources.getStringArray(R.array.debug_dashboard_items);
        
        Fragment fragment = new RpcFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragments.add(fragment);
        
        fragments.add(StatsFragment.newInstance(titles[1]));
        fragments.add(StatsFragment.newInstance(titles[2]));
        fragments.add(StatsFragment.newInstance(titles[3]));
        fragments.add(StatsFragment.newInstance(titles[4]));
        fragments.add(StatsFragment.newInstance(titles[5]));
        fragments.add(StatsFragment.newInstance(titles[6]));
        fragments.add(StatsFragment.newInstance(titles[7]));
    
        fragment = new LogFragment();
        args = new Bundle();
        fragment.setArguments(args);
        fragments.add(fragment);
        
        
        ViewPager pager = (NonSwipeAbleViewPager) activity.findViewById(R.id.pager);
        // Keeps one page on each side of the current page alive.
        pager.setOffscreenPageLimit(1);
        pager.setAdapter(this);
        IconTabLayout tabs = activity.findViewById(R.id.tabs);
        tabs.setTabLayoutMode(0);
        tabs.setupWithViewPager(pager);
        tabs.setTabTextColors(
            resources.getColor(R.color.syncapp_text_5),
            resources.getColor(R.color.color_primary)
        );
        tabs.setTabTitleArray(titles);
    }
    
    @Override
    public int getCount() {
        // The count comes from titles, not from fragments, so the two must stay the same length
        // for every position to map to a fragment.
        return titles.length;
    }
    
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }
}
