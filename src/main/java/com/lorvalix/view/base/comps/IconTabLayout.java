/*
 * Tints tab icons to mark the selection. A listener added in the constructor retints a tab on
 * select and unselect. Every colour and icon setter calls tintIcons to retint all tabs against the
 * current selection. Both colours start at 0, so icons stay untinted until they are set. Icon and
 * title setters touch only tabs that already exist, so tabs must be added first.
 */
package com.lorvalix.view.base.comps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;

import java.util.List;

/**
 * A tab layout whose tabs show icons: the selected tab's icon is tinted with the primary colour,
 * the others with the secondary one. A fully transparent colour leaves the icons untinted.
 */
public class IconTabLayout extends TabLayout {

    /**
     * Resolved colour values, not resource ids; 0 until set, which tintIcon treats as no tint.
     */
    public int colorPrimary, colorSecondary;

    public IconTabLayout(Context context) {
        this(context, null);
    }

    public IconTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnTabSelectedListener(new OnTabSelectedListener() {
            @Override
            public void onTabSelected(Tab tab) {
                tintIcon(tab, true);
            }

            @Override
            public void onTabUnselected(Tab tab) {
                tintIcon(tab, false);
            }

            // A reselected tab is already tinted as selected, so nothing changes.
            @Override
            public void onTabReselected(Tab tab) {
            }
        });
    }

    /**
     * 0 scrolls the tabs, 1 gives them fixed equal widths.
     */
    public void setTabLayoutMode(int mode) {
        // Any mode other than 0 gives fixed tabs.
        setTabMode(mode == 0 ? MODE_SCROLLABLE : MODE_FIXED);
    }

    public void setColorPrimary(int colorRes) {
        // Takes a colour resource id and resolves it here.
        colorPrimary = getResources().getColor(colorRes);
        tintIcons();
    }

    public void setColorSecondary(int colorRes) {
        colorSecondary = getResources().getColor(colorRes);
        tintIcons();
    }

    public void setTabIcons(Drawable[] icons) {
        // mutate() gives each tab its own drawable state, so tinting one icon does not tint other
        // drawables loaded from the same resource. Icons or tabs past the shorter of the two
        // lengths are left alone, and a null icon clears the tab's icon.
        for (int i = 0; i < icons.length && i < getTabCount(); i++)
            getTabAt(i).setIcon(icons[i] == null ? null : icons[i].mutate());
        tintIcons();
    }

    public void setTabIconResources(int[] resourceIds) {
        Drawable[] icons = new Drawable[resourceIds.length];
        for (int i = 0; i < resourceIds.length; i++)
            icons[i] = getResources().getDrawable(resourceIds[i]);
        setTabIcons(icons);
    }

    public void setTabTitles(List<String> titles) {
        for (int i = 0; i < titles.size() && i < getTabCount(); i++)
            getTabAt(i).setText(titles.get(i));
    }

    public void setTabTitleArray(String[] titles) {
        for (int i = 0; i < titles.length && i < getTabCount(); i++)
            getTabAt(i).setText(titles[i]);
    }

    public final void tintIcons() {
        // getSelectedTabPosition is -1 when no tab is selected, so every icon then gets the
        // secondary colour.
        for (int i = 0; i < getTabCount(); i++)
            tintIcon(getTabAt(i), i == getSelectedTabPosition());
    }

    public final void tintIcon(Tab tab, boolean selected) {
        Drawable icon = tab == null ? null : tab.getIcon();
        if (icon == null)
            return;
        int color = selected ? colorPrimary : colorSecondary;
        // SRC_IN keeps the icon's shape, its alpha, and paints it in the tint; a colour with alpha
        // 0 removes any tint instead.
        if (Color.alpha(color) == 0)
            icon.clearColorFilter();
        else
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
