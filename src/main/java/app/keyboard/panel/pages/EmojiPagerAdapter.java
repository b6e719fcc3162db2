/*
 * Pager adapter for the emoji panel, with one page per entry in ICONS. Each page is a StickerPanel
 * grid filled from TextLengthUtils.getCategory with that page's index, and an IconTabLayout strip
 * is bound to the same pager. Panels are created lazily as pages are instantiated and kept in
 * pageViews, which the scroll listener uses to refresh the visible grid.
 */
package app.keyboard.panel.pages;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.lorvalix.R;
import com.lorvalix.view.base.comps.IconTabLayout;

import app.emoji.TextLengthUtils;
import app.keyboard.panel.FancyKeyboardPopup;

public class EmojiPagerAdapter extends PagerAdapter {
	public FancyKeyboardPopup popup;
	/**
	 * Indexed by page position and allocated on the first instantiateItem. Entries stay after
	 * their view is destroyed.
	 */
	public StickerPanel[] pageViews;
	/**
	 * Nine tab icons. Their count sets both the page count and the size of pageViews.
	 */
	public static final int[] ICONS = { R.drawable.ic_pk_emoji_0,
			R.drawable.ic_pk_emoji_1, R.drawable.ic_pk_emoji_2,
			R.drawable.ic_pk_emoji_3, R.drawable.ic_pk_emoji_4,
			R.drawable.ic_pk_emoji_5, R.drawable.ic_pk_emoji_6,
			R.drawable.ic_pk_emoji_7, R.drawable.ic_pk_emoji_8};
	public ViewPager pager;

	public EmojiPagerAdapter(FancyKeyboardPopup popup, View paramView) {
		this.popup = popup;
		pager = (ViewPager) paramView.findViewById(R.id.keyboard_pager);
		pager.setAdapter(this);
		// Keeps one page on each side of the current one alive.
		pager.setOffscreenPageLimit(1);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// While scrolling, the grid of the page at position is refreshed if that page has
				// been built.
				if (pageViews != null && pageViews[position] != null) {
					StickerPanel.StickerGridAdapter adapter = (StickerPanel.StickerGridAdapter) pageViews[position].grid.getAdapter();
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onPageSelected(int position) {
			}
		});
		IconTabLayout tabLayout = (IconTabLayout) paramView.findViewById(R.id.keyboard_tabs);
		tabLayout.setTabLayoutMode(1);
		tabLayout.setColorPrimary(R.color.color_primary);
		tabLayout.setColorSecondary(R.color.syncapp_text_5);
		tabLayout.setupWithViewPager(pager);
		int length = ICONS.length;
		// The icons are copied into a new array before being passed to the tab layout.
		int[] resourceIds = new int[length];
		for (int i = 0; i < length; i++)
			resourceIds[i] = ICONS[i];
		tabLayout.setTabIconResources(resourceIds);
	}

	@Override
	public int getCount() {
		return ICONS.length;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return null;
	}

	@Override
	public Object instantiateItem(ViewGroup collection, int position) {
		if (pageViews == null)
			pageViews = new StickerPanel[ICONS.length];
		StickerPanel panel = new StickerPanel();
		FancyKeyboardPopup keyboardPopup = popup;
		Integer num = position;
		panel.dialog = keyboardPopup;
		panel.stickers = TextLengthUtils.getCategory(num.intValue());
		panel.grid = new StickerPanel.StickerGridView(panel);
		collection.addView(panel.grid);
		pageViews[position] = panel;
		// The grid view is the page key, so isViewFromObject matches by identity.
		return panel.grid;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes only the view. The panel in pageViews is replaced when the page is built again.
		container.removeView((View) object);
	}
}
