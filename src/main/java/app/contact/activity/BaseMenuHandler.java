/*
 * Routes a selected menu item to overridable hooks on behalf of an activity of type T.
 * handleMenuItem first asks the activity whether an upgrade is required, then tries the item id,
 * then the item's intent, or its title when it has no intent. Each hook returns false by default,
 * so a subclass overrides only the hooks it needs.
 */
package app.contact.activity;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import app.util.Utils;

public abstract class BaseMenuHandler<T extends ActionBarActivityBase> {
    public T activity;
    public final Integer menuId;
    public boolean tracked;

    public BaseMenuHandler(T activity, Integer menuId) {
        this.activity = activity;
        this.menuId = menuId;
    }

    public boolean handleItemId(int itemId) {
        return false;
    }

    public boolean handleIntent(Intent intent, CharSequence itemTitle) {
        return false;
    }

    public boolean handleTitle(CharSequence itemTitle) {
        return false;
    }

    // returns true if we handled the item selected
    public final boolean handleMenuItem(MenuItem item) {
        // When the activity reports that an upgrade is required, the item counts as handled and no
        // hook runs.
        if (activity.checkUpgradeRequired()) {
            return true;
        }
        if(handleItemId(item.getItemId())) {
            return true;
        }
        CharSequence itemTitle = item.getTitle();
        Intent data = item.getIntent();
        if (data == null) {
            return handleTitle(itemTitle);
        } else {
            return handleIntent(data, itemTitle);
        }
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo contextMenuInfo) {

    }


    public String getString3(int stringRes) {
        return activity.getString(stringRes);
    }

    public final boolean matchesString(CharSequence rawLabel, int stringRes) {
        // A null label never matches, so an item without a title falls through as unmatched.
        if (rawLabel == null) {
            return false;
        }
        return Utils.equalsSafe(activity.getString(stringRes), rawLabel);
    }

}
