/*
 * Drives the sticker pager. It takes the non-empty sticker packs, puts the recent-stickers list at
 * page 0, and binds one page per list to a ViewPager and an icon tab strip. Each page is built
 * lazily in instantiateItem as a StickerPicker holder with its own grid. Holders are stored by
 * position so the scroll listener can clear the panel's dimmed state and refresh that page's grid.
 */
package app.keyboard.panel.pages;

import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import app.sync2.SyncService;
import app.sticker.pack.StickerPackList;
import app.keyboard.panel.FancyKeyboardPopup;
import app.keyboard.panel.pages.StickerPicker.StickerPickerAdapter;
import app.keyboard.panel.pages.StickerPicker.StickerPickerGrid;

import com.lorvalix.R;
import com.lorvalix.view.base.comps.HackyViewPager;
import com.lorvalix.view.base.comps.IconTabLayout;

import java.util.List;

public class StickerPagerAdapter extends PagerAdapter {

    public FancyKeyboardPopup owner;
    public StickerPicker[] holders;
    public HackyViewPager pager;
    /**
     * Filled at field initialization, before the constructor body runs, so the recent list
     * inserted there lands at index 0 ahead of every pack.
     */
    public List<StickerPackList> stickers = SyncService.INSTANCE.stickerPackManager.getNonEmptyPacks();

    public StickerPagerAdapter(FancyKeyboardPopup owner, View view) {
        // 현재 pack들은 다 받아놨지만 화면에 표시해야 할 부분만 뷰를 만들어  줌. 이후에 스크롤 할 때 이 page 단위로 만들어 줌.
        stickers.add(0, (StickerPackList) SyncService.INSTANCE.stickerPackManager.getRecent());
        this.owner = owner;
        pager = (HackyViewPager) view.findViewById(R.id.stickers_pager);
        pager.setAdapter(this);
        // Keeps one page on either side alive; pages further away are removed by destroyItem and
        // rebuilt later by instantiateItem.
        pager.setOffscreenPageLimit(1);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // holders is null until the first page is instantiated, and each entry stays null
                // until its page is built, so both checks are needed for early scroll callbacks.
                if (holders != null && holders[position] != null) {
                    owner.stickerFrameLayout.setBackgroundColor(0);
                    owner.addBtnFrameLayout.setBackgroundColor(0);
                    owner.addButton.setEnabled(true);
                    ((StickerPickerAdapter)holders[position].grid.getAdapter()).notifyDataSetChanged();
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        IconTabLayout tabs = (IconTabLayout) view.findViewById(R.id.stickers_tabs);
        tabs.setTabLayoutMode(0);
        tabs.setColorPrimary(android.R.color.transparent);
        tabs.setColorSecondary(android.R.color.transparent);
        tabs.setupWithViewPager(pager);
        int count = getCount();

        Drawable[] tabIcons = new Drawable[count];
        for (int i = 0; i < count; i++) {

            StickerPackList pack = stickers.get(i);
            Drawable f = pack.getIcon();
            tabIcons[i] = f;
        }
        if (tabIcons.length > 0) {
            tabs.setTabIcons(tabIcons);
        }
    }

    @Override
    public int getCount() {
        return stickers.size();
    }

    @Override
    public Object instantiateItem(ViewGroup view, int position) {
        // Reallocating when the size differs discards every stored holder; with an unchanged list
        // this happens only on the first call.
        if (holders == null || holders.length != stickers.size()) {
            holders = new StickerPicker[stickers.size()];
        }
        StickerPicker picker = new StickerPicker();
        StickerPackList pack = stickers.get(position);
        picker.dialog = owner;
        picker.pack = pack;
        picker.grid = new StickerPickerGrid(picker);
        StickerPickerGrid grid = picker.grid;
        view.addView(grid);

        holders[position] = picker;
        // 0번째 페이지가 비어있으면 다음 페이지를 만들 때 0번째 페이지를 갱신해 줌.
        if(stickers.get(0).getCount() == 0 && position-1 == 0) {
            if(holders[0] != null) {
                ((StickerPickerAdapter) holders[0].grid.getAdapter()).notifyDataSetChanged();
            }
        }
        return grid;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }

    @Override
    public int getItemPosition(Object object) {
        // -2 is PagerAdapter.POSITION_NONE, so after a data-set change the pager treats every page
        // as gone and re-instantiates them.
        return -2;
    }

}
