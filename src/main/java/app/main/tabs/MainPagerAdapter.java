package app.main.tabs;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import app.chat.adapter.PinsFragment;
import app.main.recent.RecentListLoader;
import app.main.tabs.channels.ChannelQuery;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.token.Token;

import com.lorvalix.R;
import com.lorvalix.view.main.MainActivity;

/**
 * The main screen's pager: the pins, channels and recent chats tabs, in TabType order. Each tab is
 * a list adapter whose view is made once; search queries go to the tab they are typed on.
 */
public class MainPagerAdapter extends PagerAdapter
{
    public enum TabType
    {
        PIN, CHANNELS, RECENT_CHAT
    }

    public static final TabType[] tabs = TabType.values();

    public final MainActivity activity;
    public final ViewPager pager;
    public final PinsFragment pinsView;
    public final ChatTabAdapter channelsView;
    public final ChatTabAdapter recentChatsView;
    public final View[] pages = new View[tabs.length];

    public MainPagerAdapter(MainActivity activity)
    {
        this.activity = activity;
        Token facetChat = SyncService.INSTANCE.enterpriseCentral.getFacetChat();
        pinsView = new PinsFragment(activity);
        channelsView = new ChatTabAdapter(activity, new ChannelQuery(false, facetChat, null, null, false, true,
                false, false, false, false, false, false, false, false));
        recentChatsView = new ChatTabAdapter(activity, new RecentListLoader(false, null, null, false, false,
                true, true, true, true, true, true, false, facetChat, true, false));
        pages[TabType.PIN.ordinal()] = pinsView.inflateView();
        pages[TabType.CHANNELS.ordinal()] = channelsView.inflateView();
        pages[TabType.RECENT_CHAT.ordinal()] = recentChatsView.inflateView();

        pager = activity.findViewById(R.id.pager);
        pager.setOffscreenPageLimit(tabs.length);
        pager.setAdapter(this);
        // The pins list also updates the tab bar, so it is loaded once the screen is built.
        pager.post(new Runnable()
        {
            @Override
            public void run()
            {
                pinsView.refreshFacets();
            }
        });
    }

    @Override
    public int getCount()
    {
        return tabs.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        View page = pages[position];
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        switch (tabs[position])
        {
            case PIN:
                return activity.getString(R.string.str_pins);
            case CHANNELS:
                return activity.getString(R.string.str_channels);
            default:
                return activity.getString(R.string.str_recent);
        }
    }

    public int indexOfTab(TabType type)
    {
        return type.ordinal();
    }

    /**
     * Null for a position outside the tabs.
     */
    public TabType tabTypeAt(int position)
    {
        return position >= 0 && position < tabs.length ? tabs[position] : null;
    }

    public int getCurrentPosition()
    {
        return pager.getCurrentItem();
    }

    /**
     * Runs the toolbar's current query again on a tab after the delay, so a list that changed
     * (for example after a chat was opened from it) is filtered the same way.
     */
    public void runSearchAfterDelay(final int position, long delayMillis)
    {
        pager.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (activity.isFinishing() || activity.getToolbar() == null || !activity.getToolbar().isSearchVisible())
                    return;
                String query = activity.getToolbar().getSearchText().getText().toString();
                if (tabTypeAt(position) == TabType.RECENT_CHAT)
                    searchWithFilter(query, true);
                else if (tabTypeAt(position) == TabType.CHANNELS)
                    search(query);
            }
        }, delayMillis);
    }

    /**
     * Filters the channels tab by the query; an empty query shows every channel again.
     */
    public void search(String query)
    {
        channelsView.searchActive = query != null && !query.isEmpty();
        channelsView.filter.setQuery(query);
        channelsView.refreshOnIdle();
    }

    /**
     * Filters the recent chats tab; active tells whether a search is open, which picks the empty
     * text shown.
     */
    public void searchWithFilter(String query, boolean active)
    {
        recentChatsView.searchActive = active;
        recentChatsView.filter.setQuery(query);
        recentChatsView.refreshOnIdle();
    }

    /**
     * A group (1017) or channel (1018) made in the creator screen is created on the server and
     * shows on the channels tab; the GroupCreated broadcast closes the progress dialog.
     */
    public void handleResult(int requestCode, Intent data)
    {
        if (data == null)
            return;
        SyncCentral.createChatFromIntent(data, requestCode == 1018);
        activity.showProgress(R.string.str_working);
        pager.setCurrentItem(indexOfTab(TabType.CHANNELS));
    }
}
