package app.main.tabs;

import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.dialog.TabIndicatorView;
import app.ui.util.ChatHelper;
import app.sync2.SyncService;

import com.lorvalix.R;
import com.lorvalix.view.base.comps.SlidingTabLayout;
import com.lorvalix.view.base.emoji.EmojiTextView;
import com.lorvalix.view.main.MainActivity;

/**
 * The main screen's tab bar under the toolbar: one tab per pager page, each with its title and an
 * unread badge, the indicator in indicatorColor, and the floating button shown only on the tabs
 * whose action it runs (channels and recent chats).
 */
public class MainFabController implements SlidingTabLayout.TabHook
{
    public final MainActivity host;
    public final Resources resources;
    public final SlidingTabLayout scrollView;
    public final TabIndicatorView tabStrip;
    public int indicatorColor;

    public MainFabController(MainActivity host)
    {
        this.host = host;
        this.resources = host.getResources();
        indicatorColor = resources.getColor(R.color.color_primary);
        scrollView = host.findViewById(R.id.tabs);
        scrollView.setHook(this);
        final ViewPager pager = host.tabController.pager;
        scrollView.setViewPager(pager);
        tabStrip = scrollView.tabStrip;
        // Each plain title the strip made is put in a tab view that also holds the badge.
        LayoutInflater inflater = LayoutInflater.from(host);
        for (int i = 0; i < tabStrip.getChildCount(); i++)
        {
            TextView title = (TextView) tabStrip.getChildAt(i);
            View tab = inflater.inflate(R.layout.main_tab_item, tabStrip, false);
            TextView tabTitle = tab.findViewById(R.id.tabTitle);
            tabTitle.setText(title.getText());
            tabTitle.setGravity(Gravity.CENTER);
            tab.setOnClickListener(new TabClick(pager, i));
            tab.setSelected(title.isSelected());
            ViewGroup.LayoutParams params = title.getLayoutParams();
            tabStrip.removeViewAt(i);
            tabStrip.addView(tab, i, params);
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                updateFab();
            }
        });
    }

    public View getTabView(int position)
    {
        return tabStrip.getChildAt(position);
    }

    public void refresh()
    {
        updateUnreadBadge();
        updateFab();
    }

    /**
     * The pins tab counts the unread messages of the enterprise shown, or of the chats outside all
     * enterprises, as the pins list does when it refreshes.
     */
    public void updateUnreadBadge()
    {
        View tab = getTabView(host.tabController.indexOfTab(MainPagerAdapter.TabType.PIN));
        if (tab == null)
            return;
        SyncService.INSTANCE.dbBadgeCentral.fireReloadIfPending();
        int unread = SyncService.INSTANCE.dbBadgeCentral.getUnreadCount(SyncService.INSTANCE.enterpriseCentral.getFacetChat());
        ChatHelper.setVoteCount((EmojiTextView) tab.findViewById(R.id.indicator), unread);
    }

    /**
     * The button has no action on the pins tab.
     */
    public void updateFab()
    {
        MainPagerAdapter pagerAdapter = host.tabController;
        MainPagerAdapter.TabType type = pagerAdapter.tabTypeAt(pagerAdapter.getCurrentPosition());
        host.fabController.setVisible(type != null && type != MainPagerAdapter.TabType.PIN);
    }

    public static class TabClick implements View.OnClickListener
    {
        public final ViewPager pager;
        public final int position;

        public TabClick(ViewPager pager, int position)
        {
            this.pager = pager;
            this.position = position;
        }

        @Override
        public void onClick(View v)
        {
            pager.setCurrentItem(position);
        }
    }
}
