/*
 * Pages through a list of SelectorFragments in which each pager position is a list index. The list
 * is kept by reference, so the page count follows its current size.
 */
package app.form.page;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class SectionPagerAdapter extends FragmentPagerAdapter {
    public final List<SelectorFragment> fragments;

    public SectionPagerAdapter(FragmentManager fm, List<SelectorFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

}
